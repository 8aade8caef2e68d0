/*
 * Exercises each attachment path of the broadcast room end to end: emoji, photos, files, voice
 * clips and the own position. Each test logs in, grants the permissions its path needs and opens
 * the room through Rooms.App, whose instance is kept so tearDown can close it. Results are read
 * from the ObjectBox ChatMessage box, from the room's rows and from the files under external
 * storage. Pickers and child screens are driven by hand: the started intent is captured, the
 * screen is opened or answered, and its result is fed back to the room with receiveResult.
 * Incoming media comes from Ann's simulated phone through broadcastFrom, and outgoing files are
 * checked with fetch.
 */
package com.pribetix.emergency.room

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/**
 * Issue 8: emoji, photos, files, voice messages and positions in the broadcast room, opened from the app's start, and
 * the rules they rest on: what is sent for what is picked or recorded, and what is refused.
 */
@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    /**
     * Null until start runs, so tearDown closes only a room that was actually opened.
     */
    private var app: Rooms.App? = null
    /**
     * A getter, so every read goes to the box store as it is at that moment.
     */
    private val messages get() = ObjectBox.boxStore.boxFor<ChatMessage>()
    /**
     * This is the root under which the app writes its Emergency folders and under which the tests
     * place the files they pick.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    @After
    fun tearDown() {
        app?.close()
    }

    /**
     * Login and permissions come before Rooms.App starts, so the room opens already logged in and
     * allowed to use what its path needs.
     */
    private fun start(vararg permissions: String): Activity {
        Rooms.loggedIn()
        shadowOf(TestApp.app as Application).grantPermissions(*permissions)
        return Rooms.App().also { app = it }.openRoom()
    }

    /**
     * File, photo and voice messages carry a SendFile (name, path, size) as JSON content; this
     * turns the content back into one for comparison.
     */
    private fun sendFile(message: ChatMessage) = JSON.parseObject(message.content, SendFile::class.java)

    @Test
    fun emojiPickedOnThePanelGoesInTheInputAndShowsAsAPictureInTheRoom() {
        val room = start()
        // The emoji button opens the panel; its pages fill in asynchronously, hence the waits
        // below.
        room.findViewById<View>(R.id.fl_expression).performClick()
        val panel = room.findViewById<View>(R.id.elEmotion)
        assertEquals(View.VISIBLE, panel.visibility)
        val page = panel.findViewById<ViewPager>(R.id.vpEmotioin)
        waitFor("the emoji page laid out") { (page.getChildAt(0) as? GridView)?.childCount ?: 0 > 0 }
        val grid = page.getChildAt(0) as GridView
        // The cells get their pictures through the loader MyApplication hands to EmojiManager (Glide).
        val cell = grid.getChildAt(0) as ImageView
        waitFor("the emoji cell's picture loaded") { cell.drawable != null }
        assertTrue(cell.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) is com.bumptech.glide.request.Request)
        // Tapping the first two cells inserts each cell's code into the input.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        grid.performItemClick(grid.getChildAt(1), 1, 1)

        val input = room.findViewById<EditText>(R.id.ed_content)
        assertEquals("[微笑][撇嘴]", input.text.toString())
        // Each code is backed by an ImageSpan, so the input shows pictures while its plain text
        // keeps the codes.
        assertEquals(2, input.text.getSpans(0, input.length(), ImageSpan::class.java).size)
        room.findViewById<View>(R.id.tv_send).performClick()
        // An emptied input is the sign the message went out.
        waitFor("the emoji sent") { input.text.isEmpty() }
        val shown = row(room, 0).findViewById<TextView>(R.id.tv_chat_text).text as Spanned
        assertEquals("[微笑][撇嘴]", shown.toString())
        // The room row rebuilds the spans from the stored text, so both codes show as pictures
        // again.
        assertEquals(2, shown.getSpans(0, shown.length, ImageSpan::class.java).size)
    }

    @Test
    fun photoIsCompressedSentAndOpensFullScreenAndAnotherPhonesPhotoIsFetched() {
        val room = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = Pictures.jpeg(File(storage, "DCIM/photo.jpg"))
        room.findViewById<View>(R.id.fl_action).performClick()
        room.findViewById<View>(R.id.ll_photo).performClick()
        // startedForResult returns the activity the room started for a result; the photo picker is
        // expected.
        val pick = startedForResult(room)
        assertEquals(MatisseActivity::class.java.name, pick.intent.component!!.className)
        // The picker's answer is simulated as a list of URIs under EXTRA_RESULT_SELECTION, here a
        // single file URI.
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(photo))))

        waitFor("the photo sent") { count(room) == 1 }
        // One message, typed as a picture. Its filePath keeps the original photo, while its
        // content points at the compressed copy.
        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeThree, sent.type)
        assertEquals(photo.absolutePath, sent.filePath)
        val copy = File(sendFile(sent).path)
        // The compressed copy lands in Emergency/luban. The range 1 until photo.length() checks
        // that it is smaller than the original but not empty.
        assertEquals(File(storage, "Emergency/luban").canonicalPath, copy.parentFile!!.canonicalPath)
        assertTrue(copy.length() in 1 until photo.length())
        // A receiving phone fetches the compressed copy from this phone's file port.
        assertArrayEquals(copy.readBytes(), fetch(copy.path))

        row(room, 0).findViewById<View>(R.id.iv_chat_image).performClick()
        // Tapping the picture opens the full-screen viewer on the compressed copy, not the
        // original.
        val full = shadowOf(room).nextStartedActivity
        assertEquals(copy.path, full.getStringExtra(AppConstants.keyImagePath))
        val screen = app!!.open<ImageActivity>(full)
        // The back button finishes the viewer.
        screen.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(screen.isFinishing)

        // Ann's photo: this phone fetches it from her phone and shows it.
        val ann = Rooms.ann()
        val beach = Pictures.jpeg(File(TestApp.app.cacheDir, "ann/beach.jpg"), 40)
        // fileMessage describes a file that stays on Ann's side, so the room must fetch its bytes
        // from her phone.
        broadcastFrom(ann, fileMessage(ann, AppConstants.selectCodeThree, beach))
        waitFor("Ann's photo in the room") { count(room) == 2 }
        val got = messages.all.last()
        // A received picture is saved under Emergency/image with its original name and identical
        // bytes, and filePath points there.
        assertEquals(File(storage, "Emergency/image/beach.jpg").canonicalPath, File(got.filePath).canonicalPath)
        assertArrayEquals(beach.readBytes(), File(got.filePath).readBytes())
        row(room, 1).findViewById<View>(R.id.iv_chat_image).performClick()
        // The viewer for a received picture opens the saved local copy.
        assertEquals(got.filePath, shadowOf(room).nextStartedActivity.getStringExtra(AppConstants.keyImagePath))
    }

    @Test
    fun fileIsPickedAndSentAndAnotherPhonesFileIsDownloadedWithProgressThenOpened() {
        val room = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A 2000-byte PDF, next to a file with an extension the selector must not offer.
        val report = File(storage, "Download/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2000) { 7 }) }
        File(storage, "Download/notes.xyz").writeText("not on offer")
        room.findViewById<View>(R.id.fl_action).performClick()
        room.findViewById<View>(R.id.ll_file).performClick()
        val pick = startedForResult(room)
        val selector = app!!.open<FileSelectorActivity>(pick.intent)
        val files = selector.findViewById<ListView>(R.id.lv_file_selector)
        // Only report.pdf is listed; the .xyz file is left out.
        assertEquals(listOf("report.pdf"), (0 until files.adapter.count).map { (files.adapter.getItem(it) as File).name })
        // Checking item 0 and confirming ends the selector with a result, which is handed back to
        // the room as if the system had delivered it.
        files.performItemClick(null, 0, 0)
        selector.findViewById<View>(R.id.tv_file_selector_confirm).performClick()
        shadowOf(room).receiveResult(pick.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)

        // The file message is stored synchronously, so no wait comes before reading the box.
        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeFive, sent.type)
        // SendFile holds the name, the local path and the exact size, 2000 bytes.
        assertEquals(SendFile("report.pdf", report.absolutePath, 2000), sendFile(sent))
        assertEquals("report.pdf", text(row(room, 0), R.id.tv_file_name))

        // Ann's file: its row opens the download screen, which fetches it from her phone's file port.
        val ann = Rooms.ann()
        // 300,000 bytes cycling through the values 0 to 250, so a chunk lost or repeated during
        // the download changes the content compared below.
        val manual = File(TestApp.app.cacheDir, "ann/manual.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        broadcastFrom(ann, fileMessage(ann, AppConstants.selectCodeFive, manual))
        waitFor("Ann's file in the room") { count(room) == 2 }
        // The row of a file not yet downloaded starts the download screen for a result.
        row(room, 1).findViewById<View>(R.id.iv_chat_file).performClick()
        val down = startedForResult(room)
        val screen = app!!.open<DownFileActivity>(down.intent)
        assertEquals("manual.pdf", text(screen.window.decorView, R.id.tv_file_name))
        val button = screen.findViewById<CircularProgressButton>(R.id.circularButton)
        button.performClick()
        // The wait needs both the open button showing and RESULT_OK set; progress alone is not
        // enough.
        waitFor("the download") {
            screen.findViewById<View>(R.id.tv_open).visibility == View.VISIBLE && shadowOf(screen).resultCode == Activity.RESULT_OK
        }
        // The button ends at full progress, 100.
        assertEquals(100, button.getProgress())
        val saved = File(storage, "Emergency/file/manual.pdf")
        assertArrayEquals(manual.readBytes(), saved.readBytes())
        // The stored message now points at the saved copy in Emergency/file.
        assertEquals(saved.absolutePath, messages.all.last().filePath)
        // Feeding the download result back lets the room refresh the row, so the next tap opens
        // the file instead of downloading it again.
        shadowOf(room).receiveResult(down.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        // Downloaded now: the row opens the file in a viewer.
        row(room, 1).findViewById<View>(R.id.iv_chat_file).performClick()
        val view = shadowOf(room).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer intent carries the MIME type matching the .pdf extension.
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun heldTalkButtonRecordsAVoiceMessageThatIsSentAndPlays() {
        // Real-time answering is switched off before the room opens, so the talk button works in
        // voice-message mode.
        TestApp.prefs().edit().putBoolean(AppConstants.prefBroadcastGroupRealTimeAnswer, false).commit()
        var player: ShadowMediaPlayer? = null
        // The create listener hands over the shadow of the player the room makes, so its state can
        // be checked after the tap.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // Every clip reports a 1000 ms duration and no preparation delay, so playback starts at
        // once and ends after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val room = start(Manifest.permission.RECORD_AUDIO)
        room.findViewById<View>(R.id.fl_voice).performClick()
        val say = room.findViewById<View>(R.id.tv_say)
        assertEquals(View.VISIBLE, say.visibility)
        // Pressed at y 900 and released at the same spot, so the release is not taken as a
        // slide-up cancel.
        say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.fl_recorder).visibility)
        Thread.sleep(1300) // the speech: a little over a second
        say.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, 10f, 900f, 0))
        assertEquals(View.GONE, room.findViewById<View>(R.id.fl_recorder).visibility)

        waitFor("the voice message sent") { count(room) == 1 }
        val sent = messages.all.single()
        assertEquals(AppConstants.selectCodeFour, sent.type)
        val clip = File(sendFile(sent).path)
        // The size field holds whole seconds: 1300 ms of speech gives 1, shown in the row as 1".
        assertEquals(1L, sendFile(sent).size)
        // The first four bytes read RIFF, the header of a WAV file.
        assertEquals("RIFF", String(clip.readBytes().copyOf(4)))
        assertEquals("1\"", text(row(room, 0), R.id.tv_voice_time))
        // A receiving phone fetches the clip from this phone's file port.
        assertArrayEquals(clip.readBytes(), fetch(clip.path))

        row(room, 0).findViewById<View>(R.id.cl_voice).performClick()
        // Tapping the bubble plays the clip from its local path.
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(DataSource.toDataSource(clip.path), player!!.dataSource)
        // Idling past the 1000 ms duration completes playback, after which the player is expected
        // back in IDLE.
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

    /**
     * Returns the text of the latest toast, or null when none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /** The recorder (IdealRecorder's worker) still writing a clip. */
    private fun recorderRunning() = Thread.getAllStackTraces().keys.any { it.name == "IdealRecorder" && it.isAlive }

    /**
     * Sends one touch event at x 10; tests vary only y, which separates a plain release from a
     * slide-up cancel.
     */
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
        // This moves 200 pixels up from the press point.
        press(say, MotionEvent.ACTION_MOVE, 700f)
        assertEquals(room.getString(R.string.release_to_cancel), hint.text.toString())
        // Held over a second, so the release is handled as a cancel rather than refused as too
        // short.
        Thread.sleep(1100)
        press(say, MotionEvent.ACTION_UP, 700f)
        // The recorder thread must have stopped before the folder is checked; otherwise the clip
        // could still be written after the check.
        waitFor("the cancelled clip deleted") { !recorderRunning() && voiceDir.listFiles()!!.isEmpty() }

        // Held on: the last ten seconds count down, and at sixty the recording ends and is sent, the finger still down.
        press(say, MotionEvent.ACTION_DOWN, 900f)
        // The real sleep gives the recorder thread time to start. The main looper's clock is then
        // moved 51 s, into the last ten seconds.
        Thread.sleep(1100)
        val clock = shadowOf(Looper.getMainLooper())
        clock.idleFor(Duration.ofSeconds(51))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.tv_down_time).visibility)
        // The countdown shows the seconds left, a value from 1 to 9 after about 52 s.
        assertTrue(room.findViewById<TextView>(R.id.tv_down_time).text.toString().toInt() in 1..9)
        clock.idleFor(Duration.ofSeconds(10))
        // Ten more seconds passes sixty, so the recorder overlay is hidden and the clip is sent
        // while the finger is still down.
        assertEquals(View.GONE, room.findViewById<View>(R.id.fl_recorder).visibility)
        waitFor("the voice message sent") { count(room) == 1 }
        // The late release must not add a message: the box still holds one below.
        press(say, MotionEvent.ACTION_UP, 900f)
        // Only the sent clip is kept.
        assertEquals(listOf(File(JSON.parseObject(messages.all.single().content, SendFile::class.java).path)),
            voiceDir.listFiles()!!.toList())

        // Released within the first second: refused as too short.
        press(say, MotionEvent.ACTION_DOWN, 900f)
        // Down and up with no time between, which is under a second.
        press(say, MotionEvent.ACTION_UP, 900f)
        waitFor("the too-short notice") { toast() == room.getString(R.string.time_short) }
        // The box still holds only the sixty-second clip.
        assertEquals(1, messages.count())
    }

    @Test
    fun pickedMediaIsSentByItsKindAndTooLargeFilesOrNoPositionAreRefused() {
        LocationTests.reset()
        val room = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A 150,000-byte GIF and a 5000-byte MP4. Their contents are constant bytes, so their kind
        // can only come from the name.
        val gif = File(storage, "DCIM/wave.gif").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(150_000) { 1 }) }
        val video = File(storage, "DCIM/trip.mp4").apply { writeBytes(ByteArray(5000) { 2 }) }
        // Each file goes through the photo button and a picker result in turn, with the action
        // panel clicked open each time. The GIF's stored path stays its own, with no luban copy.
        for (picked in listOf(gif, video)) {
            room.findViewById<View>(R.id.fl_action).performClick()
            room.findViewById<View>(R.id.ll_photo).performClick()
            shadowOf(room).receiveResult(startedForResult(room).intent, Activity.RESULT_OK, Intent()
                .putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(picked))))
        }
        // A GIF goes as a picture without compression, a video as a file.
        assertEquals(listOf(AppConstants.selectCodeThree to gif.absolutePath, AppConstants.selectCodeFive to video.absolutePath),
            messages.all.map { it.type to JSON.parseObject(it.content, SendFile::class.java).path })

        // setLength makes the file 104,857,601 bytes, one past 100 × 1024 × 1024, without writing
        // data.
        RandomAccessFile(File(storage, "Download/huge.zip").apply { parentFile!!.mkdirs() }, "rw")
            .use { it.setLength(100L * 1024 * 1024 + 1) }
        room.findViewById<View>(R.id.ll_file).performClick()
        val pick = startedForResult(room)
        val selector = app!!.open<FileSelectorActivity>(pick.intent)
        // huge.zip is the only file in Download in this test, so item 0 is that file.
        selector.findViewById<ListView>(R.id.lv_file_selector).performItemClick(null, 0, 0)
        selector.findViewById<View>(R.id.tv_file_selector_confirm).performClick()
        shadowOf(room).receiveResult(pick.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        // The file is refused with a toast, and no message is stored.
        assertEquals(room.getString(R.string.file_too_large), toast())

        // No own position yet.
        room.findViewById<View>(R.id.ll_function).findViewById<View>(R.id.ll_location).performClick()
        // LocationTests.reset at the start and no fix since leave no own position, so the location
        // button refuses with a toast.
        assertEquals(room.getString(R.string.location_information_not_available), toast())
        // Only the GIF and the video were stored.
        assertEquals(2, messages.count())
    }
}
