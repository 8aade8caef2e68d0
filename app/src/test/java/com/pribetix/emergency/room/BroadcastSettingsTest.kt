/*
 * Opens the broadcast settings from the room's options menu and checks each choice three ways: the
 * stored preference, the indicators on the settings screen and message tab, and the service's
 * handling of Ann's talks. A live talk of type selectCodeEight is fetched and kept as a voice
 * message while real-time answering is off. With real-time answering on, such a talk is not
 * stored. Do-not-disturb shows up as a mute icon on the tab once the main looper runs.
 */
package com.pribetix.emergency.room

import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.BroadcastSettingActivity
import com.pribetix.emergency.chat.ChatScreens
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.room.Rooms.broadcastFrom
import com.pribetix.emergency.room.Rooms.count
import com.pribetix.emergency.room.Rooms.fileMessage
import com.pribetix.emergency.room.Rooms.message
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 9, job 2: the broadcast settings opened from the room's menu, stored, shown and applied by the service. */
@RunWith(RobolectricTestRunner::class)
class BroadcastSettingsTest {
    private var app: Rooms.App? = null
    private val messages get() = ObjectBox.boxStore.boxFor<ChatMessage>()
    /**
     * Reads a boolean preference with the app's default: true only for real-time answering and
     * false for the rest, so an unset key matches what the screen shows.
     */
    private fun pref(key: String) = TestApp.prefs().getBoolean(key, key == AppConstants.prefBroadcastGroupRealTimeAnswer)

    @After
    fun tearDown() {
        app?.close()
    }

    @Test
    fun doNotDisturbAndVoiceModeAreStoredShownAndAppliedByTheService() {
        Rooms.loggedIn()
        val ann = Rooms.ann()
        val app = Rooms.App().also { app = it }
        val tab = ChatScreens.messageTab(app.main.get())
        val room = app.openRoom()
        shadowOf(room).clickMenuItem(R.id.broadcast_setting)
        val settings = app.open<BroadcastSettingActivity>(shadowOf(room).nextStartedActivity)
        // A setting counts as shown when its check icon is visible.
        fun shown(id: Int) = settings.findViewById<View>(id).visibility == View.VISIBLE
        // Real-time voice is the default.
        assertTrue(shown(R.id.iv_real_time) && !shown(R.id.iv_change_video))

        // The switch stores do-not-disturb at once, and the tab's mute icon appears after the
        // looper runs.
        settings.findViewById<View>(R.id.iv_switch).performClick()
        assertTrue(pref(AppConstants.prefBroadcastGroupNotReminder))
        ChatScreens.idle()
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.iv_broadcast_mute).visibility)

        settings.findViewById<View>(R.id.fl_change_video).performClick()
        assertTrue(shown(R.id.iv_change_video) && !shown(R.id.iv_real_time))
        assertFalse(pref(AppConstants.prefBroadcastGroupRealTimeAnswer))
        // Voice-message mode also clears the service's flag for playing broadcast voice.
        assertFalse(CommunicationService.isPlayBroadcastVoice)
        // Voice-message mode: a talk Ann gave live (type 8) is fetched from her phone and kept as a voice message.
        val dir = File(TestApp.app.cacheDir, "ann").apply { mkdirs() }
        // 3000 bytes with a counting pattern, so the fetched copy can be compared byte by byte.
        val talk = File(dir, "talk1.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        broadcastFrom(ann, fileMessage(ann, AppConstants.selectCodeEight, talk))
        waitFor("Ann's talk in the room") { count(room) == 1 }
        val kept = messages.all.single()
        // Stored as a voice message, type four, not as type eight.
        assertEquals(AppConstants.selectCodeFour, kept.type)
        assertTrue(File(kept.filePath).readBytes().contentEquals(talk.readBytes()))

        // Back to real time: a live talk was heard, so its recording is not fetched.
        settings.findViewById<View>(R.id.fl_real_time).performClick()
        // Real time turns both the preference and the service flag back on.
        assertTrue(pref(AppConstants.prefBroadcastGroupRealTimeAnswer) && CommunicationService.isPlayBroadcastVoice)
        assertTrue(shown(R.id.iv_real_time))
        val talk2 = File(dir, "talk2.mp4").apply { writeBytes(ByteArray(3000)) }
        broadcastFrom(ann, fileMessage(ann, AppConstants.selectCodeEight, talk2))
        // The text sent after the talk gives the wait a message to see arrive.
        broadcastFrom(ann, message(ann, AppConstants.selectCodeOneAlt, "over"))
        waitFor("Ann's text in the room") { count(room) == 2 }
        // Two stored messages, the earlier voice message and the text, so the second talk was not
        // kept.
        assertEquals(listOf(AppConstants.selectCodeFour, AppConstants.selectCodeOneAlt), messages.all.map { it.type })
    }
}
