package com.pribetix.emergency.room

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.location.LocationTests
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.room.Rooms.count
import com.pribetix.emergency.room.Rooms.startedForResult
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.widget.fileselector.FileSelectorActivity
import com.ralrafen.ui.activity.matisse.MatisseActivity
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** The rules the attachments rest on: what is sent for what is picked or recorded, and what is refused. */
@RunWith(RobolectricTestRunner::class)
class AttachmentRulesTest {
    private var app: Rooms.App? = null
    private val messages get() = ObjectBox.boxStore.boxFor<ChatMessage>()
    private val storage get() = Environment.getExternalStorageDirectory()

    @After
    fun tearDown() {
        app?.close()
    }

    private fun start(vararg permissions: String): Activity {
        Rooms.loggedIn()
        shadowOf(TestApp.app as Application).grantPermissions(*permissions)
        return Rooms.App().also { app = it }.openRoom()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /** The recorder (IdealRecorder's worker) still writing a clip. */
    private fun recorderRunning() = Thread.getAllStackTraces().keys.any { it.name == "IdealRecorder" && it.isAlive }

    private fun press(view: View, action: Int, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))

    @Test
    fun shortPressIsRefusedSlidingUpCancelsAndSixtySecondsEndTheRecording() {
        TestApp.prefs().edit().putBoolean(AppConstants.prefBroadcastGroupRealTimeAnswer, false).commit()
        val room = start(Manifest.permission.RECORD_AUDIO)
        room.findViewById<View>(R.id.fl_voice).performClick()
        val say = room.findViewById<View>(R.id.tv_say)
        val hint = room.findViewById<TextView>(R.id.tv_microphone_hint)
        val voiceDir = File(storage, "Emergency/voice")

        // Slid up past the slop and released: the recording is thrown away.
        press(say, MotionEvent.ACTION_DOWN, 900f)
        press(say, MotionEvent.ACTION_MOVE, 700f)
        assertEquals(room.getString(R.string.release_to_cancel), hint.text.toString())
        Thread.sleep(1100)
        press(say, MotionEvent.ACTION_UP, 700f)
        waitFor("the cancelled clip deleted") { !recorderRunning() && voiceDir.listFiles()!!.isEmpty() }

        // Held on: the last ten seconds count down, and at sixty the recording ends and is sent, the finger still down.
        press(say, MotionEvent.ACTION_DOWN, 900f)
        Thread.sleep(1100)
        val clock = shadowOf(Looper.getMainLooper())
        clock.idleFor(Duration.ofSeconds(51))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.tv_down_time).visibility)
        assertTrue(room.findViewById<TextView>(R.id.tv_down_time).text.toString().toInt() in 1..9)
        clock.idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, room.findViewById<View>(R.id.fl_recorder).visibility)
        waitFor("the voice message sent") { count(room) == 1 }
        press(say, MotionEvent.ACTION_UP, 900f)
        // Only the sent clip is kept.
        assertEquals(listOf(File(JSON.parseObject(messages.all.single().content, SendFile::class.java).path)),
            voiceDir.listFiles()!!.toList())

        // Released within the first second: refused as too short.
        press(say, MotionEvent.ACTION_DOWN, 900f)
        press(say, MotionEvent.ACTION_UP, 900f)
        waitFor("the too-short notice") { toast() == room.getString(R.string.time_short) }
        assertEquals(1, messages.count())
    }

    @Test
    fun pickedMediaIsSentByItsKindAndTooLargeFilesOrNoPositionAreRefused() {
        LocationTests.reset()
        val room = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val gif = File(storage, "DCIM/wave.gif").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(150_000) { 1 }) }
        val video = File(storage, "DCIM/trip.mp4").apply { writeBytes(ByteArray(5000) { 2 }) }
        for (picked in listOf(gif, video)) {
            room.findViewById<View>(R.id.fl_action).performClick()
            room.findViewById<View>(R.id.ll_photo).performClick()
            shadowOf(room).receiveResult(startedForResult(room).intent, Activity.RESULT_OK, Intent()
                .putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(picked))))
        }
        // A GIF goes as a picture without compression, a video as a file.
        assertEquals(listOf(AppConstants.selectCodeThree to gif.absolutePath, AppConstants.selectCodeFive to video.absolutePath),
            messages.all.map { it.type to JSON.parseObject(it.content, SendFile::class.java).path })

        RandomAccessFile(File(storage, "Download/huge.zip").apply { parentFile!!.mkdirs() }, "rw")
            .use { it.setLength(100L * 1024 * 1024 + 1) }
        room.findViewById<View>(R.id.ll_file).performClick()
        val pick = startedForResult(room)
        val selector = app!!.open<FileSelectorActivity>(pick.intent)
        selector.findViewById<ListView>(R.id.lv_file_selector).performItemClick(null, 0, 0)
        selector.findViewById<View>(R.id.tv_file_selector_confirm).performClick()
        shadowOf(room).receiveResult(pick.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        assertEquals(room.getString(R.string.file_too_large), toast())

        // No own position yet.
        room.findViewById<View>(R.id.ll_function).findViewById<View>(R.id.ll_location).performClick()
        assertEquals(room.getString(R.string.location_information_not_available), toast())
        assertEquals(2, messages.count())
    }
}
