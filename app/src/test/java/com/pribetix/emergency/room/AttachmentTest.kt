package com.pribetix.emergency.room

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.baidu.mapapi.map.MapView
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.chat.DownFileActivity
import com.pribetix.emergency.activity.chat.ImageActivity
import com.pribetix.emergency.activity.location.SearchLocationActivity
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.location.LocationTests
import com.pribetix.emergency.model.ChatLocation
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.room.Rooms.broadcastFrom
import com.pribetix.emergency.room.Rooms.count
import com.pribetix.emergency.room.Rooms.fetch
import com.pribetix.emergency.room.Rooms.fileMessage
import com.pribetix.emergency.room.Rooms.row
import com.pribetix.emergency.room.Rooms.startedForResult
import com.pribetix.emergency.room.Rooms.text
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.widget.CircularProgressButton
import com.pribetix.emergency.widget.fileselector.FileSelectorActivity
import com.ralrafen.ui.activity.matisse.MatisseActivity
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Issue 8: emoji, photos, files, voice messages and positions in the broadcast room, opened from the app's start. */
@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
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

    private fun sendFile(message: ChatMessage) = JSON.parseObject(message.content, SendFile::class.java)

    @Test
    fun emojiPickedOnThePanelGoesInTheInputAndShowsAsAPictureInTheRoom() {
        val room = start()
        room.findViewById<View>(R.id.fl_expression).performClick()
        val panel = room.findViewById<View>(R.id.elEmotion)
        assertEquals(View.VISIBLE, panel.visibility)
        val page = panel.findViewById<ViewPager>(R.id.vpEmotioin)
        waitFor("the emoji page laid out") { (page.getChildAt(0) as? GridView)?.childCount ?: 0 > 0 }
        val grid = page.getChildAt(0) as GridView
        grid.performItemClick(grid.getChildAt(0), 0, 0)

        val input = room.findViewById<EditText>(R.id.ed_content)
        assertEquals("[微笑]", input.text.toString())
        assertEquals(1, input.text.getSpans(0, input.length(), ImageSpan::class.java).size)
        room.findViewById<View>(R.id.tv_send).performClick()
        waitFor("the emoji sent") { input.text.isEmpty() }
        val shown = row(room, 0).findViewById<TextView>(R.id.tv_chat_text).text as Spanned
        assertEquals("[微笑]", shown.toString())
        assertEquals(1, shown.getSpans(0, shown.length, ImageSpan::class.java).size)
    }

    @Test
    fun photoIsCompressedSentAndOpensFullScreenAndAnotherPhonesPhotoIsFetched() {
        val room = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = Pictures.jpeg(File(storage, "DCIM/photo.jpg"))
        room.findViewById<View>(R.id.fl_action).performClick()
        room.findViewById<View>(R.id.ll_photo).performClick()
        val pick = startedForResult(room)
        assertEquals(MatisseActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(photo))))

        waitFor("the photo sent") { count(room) == 1 }
        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeThree, sent.type)
        assertEquals(photo.absolutePath, sent.filePath)
        val copy = File(sendFile(sent).path)
        assertEquals(File(storage, "Emergency/luban").canonicalPath, copy.parentFile!!.canonicalPath)
        assertTrue(copy.length() in 1 until photo.length())
        // A receiving phone fetches the compressed copy from this phone's file port.
        assertArrayEquals(copy.readBytes(), fetch(copy.path))

        row(room, 0).findViewById<View>(R.id.iv_chat_image).performClick()
        val full = shadowOf(room).nextStartedActivity
        assertEquals(copy.path, full.getStringExtra(AppConstants.keyImagePath))
        val screen = app!!.open<ImageActivity>(full)
        screen.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(screen.isFinishing)

        // Ann's photo: this phone fetches it from her phone and shows it.
        val ann = Rooms.ann()
        val beach = Pictures.jpeg(File(TestApp.app.cacheDir, "ann/beach.jpg"), 40)
        broadcastFrom(ann, fileMessage(ann, AppConstants.selectCodeThree, beach))
        waitFor("Ann's photo in the room") { count(room) == 2 }
        val got = messages.all.last()
        assertEquals(File(storage, "Emergency/image/beach.jpg").canonicalPath, File(got.filePath).canonicalPath)
        assertArrayEquals(beach.readBytes(), File(got.filePath).readBytes())
        row(room, 1).findViewById<View>(R.id.iv_chat_image).performClick()
        assertEquals(got.filePath, shadowOf(room).nextStartedActivity.getStringExtra(AppConstants.keyImagePath))
    }

    @Test
    fun fileIsPickedAndSentAndAnotherPhonesFileIsDownloadedWithProgressThenOpened() {
        val room = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val report = File(storage, "Download/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2000) { 7 }) }
        File(storage, "Download/notes.xyz").writeText("not on offer")
        room.findViewById<View>(R.id.fl_action).performClick()
        room.findViewById<View>(R.id.ll_file).performClick()
        val pick = startedForResult(room)
        val selector = app!!.open<FileSelectorActivity>(pick.intent)
        val files = selector.findViewById<ListView>(R.id.lv_file_selector)
        assertEquals(listOf("report.pdf"), (0 until files.adapter.count).map { (files.adapter.getItem(it) as File).name })
        files.performItemClick(null, 0, 0)
        selector.findViewById<View>(R.id.tv_file_selector_confirm).performClick()
        shadowOf(room).receiveResult(pick.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)

        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeFive, sent.type)
        assertEquals(SendFile("report.pdf", report.absolutePath, 2000), sendFile(sent))
        assertEquals("report.pdf", text(row(room, 0), R.id.tv_file_name))

        // Ann's file: its row opens the download screen, which fetches it from her phone's file port.
        val ann = Rooms.ann()
        val manual = File(TestApp.app.cacheDir, "ann/manual.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        broadcastFrom(ann, fileMessage(ann, AppConstants.selectCodeFive, manual))
        waitFor("Ann's file in the room") { count(room) == 2 }
        row(room, 1).findViewById<View>(R.id.iv_chat_file).performClick()
        val down = startedForResult(room)
        val screen = app!!.open<DownFileActivity>(down.intent)
        assertEquals("manual.pdf", text(screen.window.decorView, R.id.tv_file_name))
        val button = screen.findViewById<CircularProgressButton>(R.id.circularButton)
        button.performClick()
        waitFor("the download") {
            screen.findViewById<View>(R.id.tv_open).visibility == View.VISIBLE && shadowOf(screen).resultCode == Activity.RESULT_OK
        }
        assertEquals(100, button.getProgress())
        val saved = File(storage, "Emergency/file/manual.pdf")
        assertArrayEquals(manual.readBytes(), saved.readBytes())
        assertEquals(saved.absolutePath, messages.all.last().filePath)
        shadowOf(room).receiveResult(down.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        // Downloaded now: the row opens the file in a viewer.
        row(room, 1).findViewById<View>(R.id.iv_chat_file).performClick()
        val view = shadowOf(room).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun heldTalkButtonRecordsAVoiceMessageThatIsSentAndPlays() {
        TestApp.prefs().edit().putBoolean(AppConstants.prefBroadcastGroupRealTimeAnswer, false).commit()
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val room = start(Manifest.permission.RECORD_AUDIO)
        room.findViewById<View>(R.id.fl_voice).performClick()
        val say = room.findViewById<View>(R.id.tv_say)
        assertEquals(View.VISIBLE, say.visibility)
        say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.fl_recorder).visibility)
        Thread.sleep(1300) // the speech: a little over a second
        say.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, 10f, 900f, 0))
        assertEquals(View.GONE, room.findViewById<View>(R.id.fl_recorder).visibility)

        waitFor("the voice message sent") { count(room) == 1 }
        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeFour, sent.type)
        val clip = File(sendFile(sent).path)
        assertEquals(1L, sendFile(sent).size)
        assertEquals("RIFF", String(clip.readBytes().copyOf(4)))
        assertEquals("1\"", text(row(room, 0), R.id.tv_voice_time))
        // A receiving phone fetches the clip from this phone's file port.
        assertArrayEquals(clip.readBytes(), fetch(clip.path))

        row(room, 0).findViewById<View>(R.id.cl_voice).performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(DataSource.toDataSource(clip.path), player!!.dataSource)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(ShadowMediaPlayer.State.IDLE, player!!.state)
    }

    @Test
    fun locationButtonSendsTheOwnPositionWhichOpensOnTheMap() {
        LocationTests.reset()
        val room = start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationTests.fix(39.92, 116.42)
        room.findViewById<View>(R.id.fl_action).performClick()
        room.findViewById<View>(R.id.ll_function).findViewById<View>(R.id.ll_location).performClick()

        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeTwoAlt, sent.type)
        assertEquals(ChatLocation(39.92, 116.42), JSON.parseObject(sent.content, ChatLocation::class.java))
        val bubble = row(room, 0).findViewById<View>(R.id.ll_location)
        assertEquals("39.92N\n116.42E", text(bubble, R.id.tv_location))
        bubble.performClick()
        val map = app!!.open<SearchLocationActivity>(shadowOf(room).nextStartedActivity)
            .findViewById<MapView>(R.id.baidu_map).map
        assertTrue(LocationTests.markersAt(map, 39.92, 116.42).any { it.icon.resourceId == R.mipmap.icon_location_search })
    }
}
