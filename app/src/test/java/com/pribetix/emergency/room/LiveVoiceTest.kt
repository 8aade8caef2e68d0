package com.pribetix.emergency.room

import android.Manifest
import android.media.MediaFormat
import android.view.MotionEvent
import android.view.View
import com.library.util.AudioUtils
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.service.network.ServiceConfig
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Issue 9, job 3: live voice in real-time mode. Robolectric's speaker and a tone microphone stand for the phone's; the
 * AAC codec is Robolectric's fake one, set up here to turn each block read from the microphone into one short frame.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneMicrophone::class])
class LiveVoiceTest {
    private var app: Rooms.App? = null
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
}
