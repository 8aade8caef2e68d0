/*
 * Seeds messages straight into the ObjectBox ChatMessage box or has Ann's simulated phone
 * broadcast them. It then compares the room's rows, the stored rows and the message tab's badge
 * and preview. The unread count lives in the prefBroadcastGroupUnRead preference, and opening the
 * room is what clears it. Each test stores its Rooms.App in the field so tearDown can close it.
 */
package com.pribetix.emergency.room

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.SelectFriendActivity
import com.pribetix.emergency.activity.video.PersonalVideoActivity
import com.pribetix.emergency.chat.ChatScreens
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.room.Rooms.ME
import com.pribetix.emergency.room.Rooms.broadcastFrom
import com.pribetix.emergency.room.Rooms.count
import com.pribetix.emergency.room.Rooms.list
import com.pribetix.emergency.room.Rooms.message
import com.pribetix.emergency.room.Rooms.text
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 9, job 1: the broadcast room (conversation "0") opened from the message tab, with the service running. */
@RunWith(RobolectricTestRunner::class)
class BroadcastRoomTest {
    private var app: Rooms.App? = null
    private val messages get() = ObjectBox.boxStore.boxFor<ChatMessage>()
    /**
     * A getter, read fresh from preferences each time; it is 0 when never set.
     */
    private val unread get() = TestApp.prefs().getInt(AppConstants.prefBroadcastGroupUnRead, 0)

    @After
    fun tearDown() {
        app?.close()
    }

    /**
     * Returns the texts of the room's rows, in list order.
     */
    private fun texts(room: android.app.Activity) = list(room).texts(R.id.tv_chat_text)

    @Test
    fun roomShowsStoredMessagesSendsTextToTheLanAndShowsWhatOtherPhonesSend() {
        Rooms.loggedIn()
        val ann = Rooms.ann()
        // Stored before the app starts and owned by this phone, so the room loads it as history.
        messages.put(message(ann, AppConstants.selectCodeOneAlt, "earlier").apply { ownerSole = ME })
        // The unread count is seeded to match the stored message, and the tab shows it on start.
        TestApp.prefs().edit().putInt(AppConstants.prefBroadcastGroupUnRead, 1).commit()
        val app = Rooms.App().also { app = it }
        assertEquals("1", text(ChatScreens.messageTab(app.main.get()), R.id.tv_broadcast_count))

        val room = app.openRoom()
        assertEquals(listOf("earlier"), texts(room))
        // Opening the room resets the count to 0.
        assertEquals(0, unread)

        val input = room.findViewById<EditText>(R.id.ed_content)
        input.setText("all ok?")
        room.findViewById<View>(R.id.tv_send).performClick()
        // The input is cleared once the datagram has gone out on the service's group socket.
        waitFor("the text sent") { input.text.isEmpty() }
        val sent = messages.all.last()
        // The type, conversation "0" for the broadcast room, and this phone as both sender and
        // owner.
        assertEquals(listOf(AppConstants.selectCodeOneAlt, "0", ME, ME),
            listOf(sent.type, sent.conversationSole, sent.senderSole, sent.ownerSole))

        // Ann's phone posts after ours went out: hers shows, ours (back at our own listener) is not taken for new.
        broadcastFrom(ann, message(ann, AppConstants.selectCodeOneAlt, "yes"))
        waitFor("Ann's message in the room") { count(room) == 3 }
        // Three stored messages, not four, because our echoed copy is not stored again. Unread
        // stays 0 while the room is open.
        assertEquals(listOf("earlier", "all ok?", "yes"), texts(room))
        assertEquals(3, messages.count())
        assertEquals(0, unread)
        // The tab's preview shows the latest message.
        assertEquals("yes", text(ChatScreens.messageTab(app.main.get()), R.id.tv_broadcast_content))
    }

    @Test
    fun otherPhonesMessagesCountAsUnreadUntilTheRoomIsOpened() {
        Rooms.loggedIn()
        val ann = Rooms.ann()
        val app = Rooms.App().also { app = it }
        val tab = ChatScreens.messageTab(app.main.get())
        // One after the other: each message is counted on a thread of its own, with no lock around the count.
        broadcastFrom(ann, message(ann, AppConstants.selectCodeOneAlt, "one"))
        waitFor("one unread on the message tab") { text(tab, R.id.tv_broadcast_count) == "1" }
        broadcastFrom(ann, message(ann, AppConstants.selectCodeOneAlt, "two"))
        waitFor("two unread on the message tab") { text(tab, R.id.tv_broadcast_count) == "2" }
        // The badge container is visible while the count is above zero.
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.fl_broadcast_count).visibility)
        // Stored for this phone's owner, not for the sender.
        assertEquals(listOf(ME, ME), messages.all.map { it.ownerSole })

        val room = app.openRoom()
        // Compared as a set, since the order of the two rows is not what this test checks.
        assertEquals(setOf("one", "two"), texts(room).toSet())
        // The main looper runs first, so the tab refreshes before the badge is checked.
        ChatScreens.idle()
        assertEquals(View.GONE, tab.findViewById<View>(R.id.fl_broadcast_count).visibility)
    }

    @Test
    fun videoButtonOpensTheFriendPickerAndOnePickCallsThatFriend() {
        Rooms.loggedIn()
        // Ann is stored as a friend, so the picker can list her.
        val ann = ChatScreens.friend("Ann", Rooms.ANN)
        val app = Rooms.App().also { app = it }
        val room = app.openRoom()
        room.findViewById<View>(R.id.fl_action).performClick()
        room.findViewById<View>(R.id.ll_video).performClick()

        val picker = app.open<SelectFriendActivity>(shadowOf(room).nextStartedActivity)
        val rows = picker.findViewById<RecyclerView>(R.id.recyclerview)
        // The picker lists this phone's own entry first, then Ann, so row 1 is Ann.
        assertEquals(listOf("Me", "Ann"), rows.texts(R.id.tv_name))
        rows.row(1).performClick()
        // fl_action on the picker confirms the selection and starts the call.
        picker.findViewById<View>(R.id.fl_action).performClick()
        val call = shadowOf(picker).nextStartedActivity
        assertEquals(PersonalVideoActivity::class.java.name, call.component!!.className)
        assertEquals(ann.id, call.getLongExtra(AppConstants.keyId, -1))
        assertEquals(AppConstants.modeCodeOne, call.getIntExtra(AppConstants.keyVideoRole, -1))
    }
}
