package com.pribetix.emergency.room

import android.Manifest
import android.media.MediaFormat
import android.view.MotionEvent
import android.view.View
import com.alibaba.fastjson.JSON
import com.library.util.AudioUtils
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.room.Rooms.broadcastFrom
import com.pribetix.emergency.room.Rooms.count
import com.pribetix.emergency.room.Rooms.row
import com.pribetix.emergency.room.Rooms.text
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Issue 9, job 3: live voice in real-time mode. Robolectric's speaker and a tone microphone stand for the phone's; the
 * AAC codec is Robolectric's fake one, set up here to turn each block read from the microphone into one short frame.
 * Issue 17: a talk also goes to the LAN as a voice message (type 8) for listeners in voice-message mode.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneMicrophone::class])
class LiveVoiceTest {
    private var app: Rooms.App? = null
    private val messages get() = ObjectBox.boxStore.boxFor<ChatMessage>()
    private val played = ByteArrayOutputStream()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }

    @Before
    fun setUp() {
        ShadowAudioTrack.addAudioDataListener(speaker)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(64 * 1024, 1024) { input, output ->
            val frame = ByteArray(minOf(256, input.remaining()))
            input.get(frame)
            output.put(frame)
        })
    }

    @After
    fun tearDown() {
        app?.close()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowMediaCodec.clearCodecs()
    }

    private fun heard(sound: ByteArray): Boolean {
        val all = synchronized(played) { played.toByteArray() }
        return (0..all.size - sound.size).any { at -> sound.indices.all { all[at + it] == sound[it] } }
    }

    /** One real-time voice datagram as a phone's EncodedSink sends it: 0, sequence, then length + ADTS frame. */
    private fun voicePacket(seq: Int, sound: ByteArray): ByteArray {
        val frame = ByteArray(7 + sound.size).also { AudioUtils.addAdtsHeader(it, it.size); sound.copyInto(it, 7) }
        return ByteBuffer.allocate(7 + frame.size).put(0).putInt(seq).putShort(frame.size.toShort()).put(frame).array()
    }

    @Test
    fun anotherPhonesTalkIsPlayedAndHoldingTalkStreamsTheMicrophoneToTheLan() {
        Rooms.loggedIn()
        shadowOf(TestApp.app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val app = Rooms.App().also { app = it }
        val room = app.openRoom()

        // Ann's phone (another address of the LAN) talks: three packets reach the voice port and are played.
        val words = (1..3).map { n -> ByteArray(48) { (n * 50 + it).toByte() } }
        DatagramSocket(0, InetAddress.getByName("127.0.0.2")).use { socket ->
            words.forEachIndexed { seq, sound ->
                val data = voicePacket(seq, sound)
                socket.send(DatagramPacket(data, data.size, Rooms.loopback, ServiceConfig.realTimeVoicePort))
            }
        }
        waitFor("Ann's talk played") { words.all { heard(it) } }

        // Holding the talk button streams the microphone to the LAN's voice port; the only listener there on this
        // loopback LAN is this phone's own service, which plays it.
        room.findViewById<View>(R.id.fl_voice).performClick()
        val say = room.findViewById<View>(R.id.tv_say)
        say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.fl_recorder).visibility)
        waitFor("the microphone's tone on the LAN") { heard(ByteArray(256) { 0x5A }) }
        say.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10f, 900f, 0))
        assertEquals(View.GONE, room.findViewById<View>(R.id.fl_recorder).visibility)
        // A live talk is not kept as a voice message.
        assertEquals(0, ObjectBox.boxStore.boxFor<ChatMessage>().count())
    }

    /** The LAN as another phone hears it: what this phone's group socket sends still goes out, and is kept here too. */
    private fun tapLan(): LinkedBlockingQueue<String> {
        val field = CommunicationService::class.java.getDeclaredField("groupBroadcastSocket").apply { isAccessible = true }
        val socket = field.get(null) as DatagramSocket
        val heard = LinkedBlockingQueue<String>()
        field.set(null, object : DatagramSocket(null as SocketAddress?) {
            override fun send(p: DatagramPacket) = socket.send(p).also { heard.add(String(p.data, p.offset, p.length)) }
            override fun receive(p: DatagramPacket) = socket.receive(p)
            override fun close() = socket.close().also { super.close() }
        })
        return heard
    }

    @Test
    fun aTalkOfTwoSecondsGoesToTheLanAsAVoiceMessageThatVoiceMessageListenersKeepAndPlay() {
        Rooms.loggedIn()
        val ann = Rooms.ann()
        shadowOf(TestApp.app as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val players = java.util.concurrent.CopyOnWriteArrayList<ShadowMediaPlayer>() // the room's, and the notification sound's (made on an IO thread)
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val room = Rooms.App().also { app = it }.openRoom()
        val lan = tapLan()

        room.findViewById<View>(R.id.fl_voice).performClick()
        val say = room.findViewById<View>(R.id.tv_say)
        // Released within the first second: heard live only, not sent or kept.
        say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        say.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, 900f, 0))
        say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 900f, 0))
        Thread.sleep(2100) // the talk: a little over two seconds
        say.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 10f, 900f, 0))

        val talk = generateSequence { lan.poll(15, TimeUnit.SECONDS) ?: error("no voice message on the LAN") }
            .map { JSON.parseObject(it, Broadcast::class.java) }.filter { it.type == AppConstants.mediaCodeFive }
            .map { JSON.parseObject(it.data, ChatMessage::class.java) }.first()
        assertEquals(AppConstants.selectCodeEight, talk.type)
        val sent = JSON.parseObject(talk.content, SendFile::class.java)
        assertTrue(sent.size in 2L..3L) // whole seconds held, as for clips
        // What was streamed is in the file (the fake codec's frames of the tone), served by the file port.
        assertEquals(listOf(sent.name), File(sent.path).parentFile!!.list()!!.toList())
        val file = File(sent.path).readBytes()
        assertTrue(file.isNotEmpty() && file.all { it == 0x5A.toByte() })
        assertTrue(Rooms.fetch(sent.path).contentEquals(file))
        // This phone keeps and shows nothing of its own talk.
        assertEquals(0, messages.count())

        // A listener in voice-message mode (this phone, with the talk as Ann's) fetches it, keeps and plays it.
        TestApp.prefs().edit().putBoolean(AppConstants.prefBroadcastGroupRealTimeAnswer, false).commit()
        broadcastFrom(ann, talk.apply { senderSole = ann.sole; senderUser = JSON.toJSONString(ann) })
        waitFor("the talk kept as a voice message") { count(room) == 1 }
        val kept = messages.all.single()
        assertEquals(AppConstants.selectCodeFour, kept.type)
        assertTrue(File(kept.filePath).readBytes().contentEquals(file))
        assertEquals("${sent.size}\"", text(row(room, 0), R.id.tv_voice_time))
        row(room, 0).findViewById<View>(R.id.cl_voice).performClick()
        assertTrue(players.any { it.dataSource == DataSource.toDataSource(kept.filePath) && it.state == ShadowMediaPlayer.State.STARTED })
    }
}
