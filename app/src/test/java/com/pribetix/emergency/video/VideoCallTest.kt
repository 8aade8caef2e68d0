/*
 * Drives video calls end to end under Robolectric between this phone, whose CommunicationService
 * is created for each test, and Ann's phone, played by a UDP socket on loopback. setUp logs in,
 * grants camera and microphone, and creates the service before building OtherPhone. It must go in
 * that order because OtherPhone captures the invitation port the service listens on before
 * redirecting the outgoing port to itself. Every screen goes through open(), so tearDown can
 * destroy them, restore the port, destroy the service and wait until its ports are free again.
 * Tests assert on the messages her socket receives, started intents, toasts, views and
 * CallService.pendingMessage.
 */
package com.pribetix.emergency.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.chat.BroadCastGroupChatRoomActivity
import com.pribetix.emergency.activity.chat.GroupChatRoomActivity
import com.pribetix.emergency.activity.chat.SelectFriendActivity
import com.pribetix.emergency.activity.chat.SelectVideoMemberActivity
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.activity.video.AcceptVideoActivity
import com.pribetix.emergency.activity.video.PersonalVideoActivity
import com.pribetix.emergency.chat.ChatScreens
import com.pribetix.emergency.chat.ChatScreens.ME
import com.pribetix.emergency.chat.ChatScreens.waitFor
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.friend.FriendScreens
import com.pribetix.emergency.friend.FriendScreens.friendPage
import com.pribetix.emergency.friend.FriendScreens.list
import com.pribetix.emergency.friend.FriendScreens.row
import com.pribetix.emergency.friend.FriendScreens.texts
import com.pribetix.emergency.service.CallService
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.service.Phones
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.kotlin.boxFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Issue 12: video calls between this phone (its service running) and Ann's phone, played here on loopback. */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val ANN = "a2200000000000000000000000000a22"
    private val BOB = "b0b00000000000000000000000000b0b"
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<CommunicationService>
    private lateinit var phone: OtherPhone
    private lateinit var me: Account
    /**
     * Every controller that open() builds, destroyed in tearDown whether or not its test passed.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * Ann's phone. Both phones share 127.0.0.1, so hers listens on a port of its own: once this phone's service has
     * bound the invitation port, ServiceConfig.videoInvitationPort (where this phone sends; set only inside
     * ServiceConfig, hence reflection) points at hers.
     */
    private class OtherPhone : AutoCloseable {
        private val loopback = InetAddress.getByName("127.0.0.1")
        // Read while the field still holds the service's own port, which is where her messages
        // must go. close() puts this value back.
        private val thisPhonesPort = ServiceConfig.videoInvitationPort
        // Binds an ephemeral loopback port. The 10 s timeout makes receive() throw instead of
        // hanging when an expected message never comes.
        private val socket = DatagramSocket(0, loopback).apply { soTimeout = 10_000 }

        init {
            // From here on, everything this phone sends to the invitation port lands on this
            // socket.
            sendTo(socket.localPort)
        }

        // The field is set on the ServiceConfig object itself through reflection, so every later
        // read of ServiceConfig.videoInvitationPort sees the new port.
        private fun sendTo(port: Int) = ServiceConfig::class.java.getDeclaredField("videoInvitationPort")
            .apply { isAccessible = true }.setInt(ServiceConfig, port)

        fun send(message: VideoInvitationMessage) = send(JSON.toJSONString(message))

        fun send(text: String) {
            val data = text.toByteArray()
            socket.send(DatagramPacket(data, data.size, loopback, thisPhonesPort))
        }

        /** The next message of call [sole] (those of calls before it are skipped); 10 s at most. */
        fun receive(sole: String? = null): VideoInvitationMessage {
            while (true) {
                // The buffer has the size CallService uses, so a datagram the service sends fits.
                val packet = DatagramPacket(ByteArray(CallService.bufferSize), CallService.bufferSize)
                socket.receive(packet)
                // Only packet.length bytes are parsed; the rest of the buffer is left out.
                val message = JSON.parseObject(String(packet.data, 0, packet.length), VideoInvitationMessage::class.java)
                // Messages of other calls, such as resends of an earlier invitation, are dropped.
                // Each loop pass still counts against the 10 s timeout.
                if (sole == null || message.sole == sole) return message
            }
        }

        override fun close() {
            socket.close()
            // Restoring the port matters because ServiceConfig outlives this test. A later test
            // would otherwise send to a closed socket.
            sendTo(thisPhonesPort)
        }
    }

    @Before
    fun setUp() {
        // pendingMessage is static, so a call left over from a previous test would otherwise be
        // seen here.
        CallService.pendingMessage = null
        me = ChatScreens.loggedIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The service is only created, not bound. Creating it must come before OtherPhone so the
        // service holds the real invitation port first.
        service = Robolectric.buildService(CommunicationService::class.java).create()
        phone = OtherPhone()
    }

    @After
    fun tearDown() {
        screens.forEach { close(it) }
        // isInitialized guards a setUp that failed partway, so tearDown does not hide the original
        // error.
        if (::phone.isInitialized) phone.close()
        // Waiting for the ports lets the next test's service bind the same fixed ports.
        if (::service.isInitialized) service.destroy().also { Phones.portsFree() }
        CallService.pendingMessage = null
    }

    /**
     * setup() runs create, start and resume. The controller is recorded so tearDown closes the
     * screen.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }.get()

    /** Closes a finished screen as Android does. */
    private fun close(screen: ActivityController<*>) {
        // runCatching keeps one failing lifecycle step from stopping the rest of tearDown.
        if (!screen.get().isDestroyed) runCatching { screen.get().finish(); screen.pause().stop().destroy() }
    }

    /**
     * Only the latest toast counts, so an earlier toast with the same text does not satisfy the
     * check.
     */
    private fun toast(text: String) = ShadowToast.getTextOfLatestToast() == text

    private fun ann(): User = ChatScreens.friend("Ann", ANN)

    /** The video button of [friend]'s profile: the call screen it opens (as caller) and the call's id. */
    private fun callFromProfile(profile: FriendInformationActivity, friend: User): Pair<PersonalVideoActivity, String> {
        // Clicking only records the intent, so the call screen is built here from it. The intent
        // must carry her id and the caller role modeCodeOne.
        profile.findViewById<View>(R.id.tv_vedio_call).performClick()
        val intent = shadowOf(profile).nextStartedActivity
        assertEquals(friend.id, intent.getLongExtra(AppConstants.keyId, -1))
        assertEquals(AppConstants.modeCodeOne, intent.getIntExtra(AppConstants.keyVideoRole, 0))
        // The call id is taken from pendingMessage, which the click has already set.
        val sole = CallService.pendingMessage!!.sole
        return open(PersonalVideoActivity::class.java, intent) to sole
    }

    private fun profileOf(friend: User) = open(FriendInformationActivity::class.java,
        Intent(app, FriendInformationActivity::class.java).putExtra(AppConstants.keyId, friend.id))

    /** The screen this phone's service rang for an incoming call. */
    private fun ringing(): AcceptVideoActivity {
        var started: Intent? = null
        // nextStartedActivity consumes what it returns, so the intent is kept on the one poll
        // where it appears.
        waitFor("the ring") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(AcceptVideoActivity::class.java.name, started!!.component!!.className)
        return open(AcceptVideoActivity::class.java, started!!)
    }

    /**
     * The time is compared as a string. That ordering works only while it stays zero-padded with a
     * fixed width: "00:02" >= "00:02" holds, and "00:10" > "00:02" holds.
     */
    private fun PersonalVideoActivity.time() = findViewById<TextView>(R.id.tv_count_time).text.toString()

    @Test
    fun callAFriendFromTheProfileRingsUntilSheAnswersThenTalksAndHangsUp() {
        val ann = ann()
        val main = FriendScreens.openFriendsTab().also { screens.add(it) }
        main.get().friendPage().list().row(0).performClick()
        val profile = open(FriendInformationActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        val (call, sole) = callFromProfile(profile, ann)

        // The invitation reaches Ann's phone, and again 2 s later while she does not answer.
        val invitation = phone.receive()
        // The call id is the one the caller created. ME appears as both sender fields, the member
        // list is "$ME,$ANN", and the type is friendCodeZero.
        assertEquals(VideoInvitationMessage(sole, ME, ME, "$ME,$ANN", AppConstants.friendCodeZero), invitation)
        // An identical second message is the resend made while she has not answered.
        assertEquals(invitation, phone.receive())
        // The camera switch stays hidden until the call is answered.
        assertEquals(View.INVISIBLE, call.findViewById<View>(R.id.ll_change_camera).visibility)

        // Ann answers: the call starts and its time runs.
        phone.send(invitation.copy(senderSole = ANN, type = AppConstants.pageCodeTwo))
        waitFor("the answer") { toast("开始通话") }
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.ll_change_camera).visibility)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.ll_hand_free).visibility)
        waitFor("two seconds of call") { call.time() >= "00:02" }

        // The speaker is on; its button turns it off and on again.
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val icon = call.findViewById<ImageView>(R.id.iv_hand_free)
        assertTrue(audio.isSpeakerphoneOn)
        call.findViewById<View>(R.id.ll_hand_free).performClick()
        assertFalse(audio.isSpeakerphoneOn)
        // After turning the speaker off, the button shows icon_big_hand_free_open.
        assertEquals(R.drawable.icon_big_hand_free_open, shadowOf(icon.drawable).createdFromResId)
        call.findViewById<View>(R.id.ll_hand_free).performClick()
        assertTrue(audio.isSpeakerphoneOn)

        // Hang up: Ann's phone gets "ended" (no invitation came after her answer), the screen closes.
        call.findViewById<View>(R.id.ll_hand_up).performClick()
        // receive() with no id expects the very next datagram to be the hang-up, which holds only
        // if no resend followed her answer.
        assertEquals(invitation.copy(type = AppConstants.pageCodeThree), phone.receive())
        waitFor("the call screen closes") { call.isFinishing }
        assertNull(CallService.pendingMessage)
    }

    @Test
    fun groupRoomVideoCallsTheOneOnlineMemberPicked() {
        val ann = ann()
        // Bob's last heartbeat is 61 s old, just past the minute, so the picker leaves him out.
        val bob = ChatScreens.friend("Bob", BOB).apply { heartbeatTimeMills = System.currentTimeMillis() - 61_000 }
        ObjectBox.boxStore.boxFor<User>().put(bob)
        ChatScreens.group("g1", me.toUser(), ann, bob)
        val room = open(GroupChatRoomActivity::class.java,
            Intent(app, GroupChatRoomActivity::class.java).putExtra(AppConstants.keyConversationSole, "g1"))
        room.findViewById<View>(R.id.ll_video).performClick()
        // The dialog's right action confirms before the picker opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right_action).performClick()

        // The picker lists the caller and the members heard within the minute.
        val picker = open(SelectVideoMemberActivity::class.java, shadowOf(room).nextStartedActivity)
        val rows = picker.findViewById<RecyclerView>(R.id.recyclerview)
        val ok = picker.findViewById<View>(R.id.fl_action)
        assertEquals(listOf("Me", "Ann"), rows.texts(R.id.tv_name))
        // The confirm button stays disabled until a member is picked; row 1 is Ann.
        assertFalse(ok.isEnabled)
        rows.row(1).performClick()
        assertTrue(ok.isEnabled)
        ok.performClick()
        assertTrue(picker.isFinishing)
        val intent = shadowOf(picker).nextStartedActivity
        assertEquals(ann.id, intent.getLongExtra(AppConstants.keyId, -1))
        assertEquals(AppConstants.modeCodeOne, intent.getIntExtra(AppConstants.keyVideoRole, 0))
        val call = open(PersonalVideoActivity::class.java, intent)

        // Ann's phone is invited; she rejects: told here, the screen closes.
        val invitation = phone.receive()
        // The call id is read from the message itself, since the picker created it.
        assertEquals(VideoInvitationMessage(invitation.sole, ME, ME, "$ME,$ANN", AppConstants.friendCodeZero), invitation)
        // Type pageCodeOne is the rejection.
        phone.send(invitation.copy(senderSole = ANN, type = AppConstants.pageCodeOne))
        waitFor("the reject") { toast("对方拒绝了你的通话要求") }
        waitFor("the call screen closes") { call.isFinishing }
    }

    @Test
    fun broadcastRoomVideoCallsTheOneFriendPicked() {
        val ann = ann()
        val room = open(BroadCastGroupChatRoomActivity::class.java, Intent(app, BroadCastGroupChatRoomActivity::class.java))
        room.findViewById<View>(R.id.ll_video).performClick()
        val picker = open(SelectFriendActivity::class.java, shadowOf(room).nextStartedActivity)
        val rows = picker.findViewById<RecyclerView>(R.id.recyclerview)
        // The row is found by name, so the check does not depend on the friend list's order.
        rows.row(rows.texts(R.id.tv_name).indexOf("Ann")).performClick()
        picker.findViewById<View>(R.id.fl_action).performClick()
        val intent = shadowOf(picker).nextStartedActivity
        assertEquals(ann.id, intent.getLongExtra(AppConstants.keyId, -1))
        assertEquals(AppConstants.modeCodeOne, intent.getIntExtra(AppConstants.keyVideoRole, 0))
        open(PersonalVideoActivity::class.java, intent)
        val invitation = phone.receive()
        assertEquals(VideoInvitationMessage(invitation.sole, ME, ME, "$ME,$ANN", AppConstants.friendCodeZero), invitation)
    }

    @Test
    fun incomingCallRingsOnceAnswersBusyToAnotherIsAnsweredAndEndsWhenTheCallerHangsUp() {
        val ann = ann()
        // This is an incoming call as her phone sends it: her id in both sender fields and
        // "$ANN,$ME" as members.
        val invitation = VideoInvitationMessage("call-1", ANN, ANN, "$ANN,$ME", AppConstants.friendCodeZero)
        phone.send(invitation)
        val ring = ringing()
        assertEquals("Ann", ring.findViewById<TextView>(R.id.tv_name).text.toString())

        // Ann's resend is not rung again; Bob's call meanwhile is answered "busy".
        phone.send(invitation)
        phone.send(VideoInvitationMessage("call-2", BOB, BOB, "$BOB,$ME", AppConstants.friendCodeZero))
        // Bob's call gets an automatic reply with this phone as sender and type pageCodeFour,
        // because a call is already ringing.
        assertEquals(VideoInvitationMessage("call-2", BOB, ME, "$BOB,$ME", AppConstants.pageCodeFour), phone.receive())
        // ringing() already took the first start, so any further start here would mean a second
        // ring.
        assertNull(shadowOf(app).nextStartedActivity)

        // Answer: the call screen opens as callee, Ann's phone gets the answer, the time runs.
        ring.findViewById<View>(R.id.ll_answer).performClick()
        assertTrue(ring.isFinishing)
        val intent = shadowOf(ring).nextStartedActivity
        assertEquals(ann.id, intent.getLongExtra(AppConstants.keyId, -1))
        // The answered call opens in the callee role, modeCodeTwo.
        assertEquals(AppConstants.modeCodeTwo, intent.getIntExtra(AppConstants.keyVideoRole, 0))
        val call = open(PersonalVideoActivity::class.java, intent)
        // receive("call-1") skips Bob's traffic and keeps the answer for call-1.
        assertEquals(invitation.copy(senderSole = ME, type = AppConstants.pageCodeTwo), phone.receive("call-1"))
        waitFor("a second of call and the camera switch shown") {
            call.time() >= "00:01" && call.findViewById<View>(R.id.ll_change_camera).visibility == View.VISIBLE }

        // Ann hangs up: told here, the screen closes.
        phone.send(invitation.copy(type = AppConstants.pageCodeThree))
        waitFor("the hang-up") { toast("结束通话") }
        waitFor("the call screen closes") { call.isFinishing }
        assertNull(CallService.pendingMessage)
    }

    @Test
    fun aDatagramThatIsNoInvitationIsSkippedAndTheNextCallRings() {
        ann()
        // A datagram that is not an invitation must not stop the listener; the invitation after it
        // still rings.
        phone.send("hello")
        phone.send(VideoInvitationMessage("call-1", ANN, ANN, "$ANN,$ME", AppConstants.friendCodeZero))
        assertEquals("Ann", ringing().findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun rejectedCallTellsTheCallerAndItsResendsDoNotRingAgain() {
        ann()
        val invitation = VideoInvitationMessage("call-1", ANN, ANN, "$ANN,$ME", AppConstants.friendCodeZero)
        phone.send(invitation)
        val ring = ringing()
        ring.findViewById<View>(R.id.ll_reject).performClick()
        // Rejecting sends the invitation back from this phone with type pageCodeOne.
        assertEquals(invitation.copy(senderSole = ME, type = AppConstants.pageCodeOne), phone.receive())
        waitFor("the ring closes") { ring.isFinishing }
        assertNull(CallService.pendingMessage)

        // Ann's phone resends the rejected call, then places a new one: only the new one rings.
        phone.send(invitation)
        phone.send(invitation.copy(sole = "call-2"))
        // Only one ring comes, and pendingMessage then holds call-2, so the resend of the rejected
        // call-1 was ignored.
        ringing()
        assertEquals("call-2", CallService.pendingMessage!!.sole)
    }

    @Test
    fun callEndsOnHangUpBeforeTheAnswerOnBusyAndOnFailureAndIgnoresOtherPhones() {
        val ann = ann()
        // Hung up before Ann answers: her phone gets "cancelled".
        var (call, sole) = callFromProfile(profileOf(ann), ann)
        // The first invitation of this call is consumed before hanging up.
        phone.receive(sole)
        call.findViewById<View>(R.id.ll_hand_up).performClick()
        // Messages of type 0 are skipped, and the first other one must be pageCodeFive.
        assertEquals(AppConstants.pageCodeFive, generateSequence { phone.receive(sole) }.first { it.type != 0 }.type)
        waitFor("the call screen closes") { call.isFinishing }
        // The finished call screen is the last one opened; destroying it now frees the state for
        // the next round.
        close(screens.last())

        // Another phone's answer is not Ann's; Ann's phone is busy: told here, the screen closes.
        callFromProfile(profileOf(ann), ann).let { call = it.first; sole = it.second }
        val invitation = phone.receive(sole)
        // An answer from Bob, who was not called, must be ignored.
        phone.send(invitation.copy(senderSole = BOB, type = AppConstants.pageCodeTwo))
        phone.send(invitation.copy(senderSole = ANN, type = AppConstants.pageCodeFour))
        waitFor("busy") { toast("好友正在通话中") }
        // No "开始通话" toast shows that Bob's answer started nothing.
        assertFalse(ShadowToast.showedToast("开始通话"))
        waitFor("the call screen closes") { call.isFinishing }
        close(screens.last())

        // The call fails on Ann's side: told here, the screen closes.
        callFromProfile(profileOf(ann), ann).let { call = it.first; sole = it.second }
        // Type pageCodeSeven is her side failing.
        phone.send(phone.receive(sole).copy(senderSole = ANN, type = AppConstants.pageCodeSeven))
        waitFor("the failure") { toast(app.getString(R.string.video_fail_hint2)) }
        waitFor("the call screen closes") { call.isFinishing }
    }

    @Test
    fun callerGivingUpWhileItRingsClosesTheRingAndAnswerDoesNothing() {
        ann()
        val invitation = VideoInvitationMessage("call-1", ANN, ANN, "$ANN,$ME", AppConstants.friendCodeZero)
        phone.send(invitation)
        val ring = ringing()
        // The caller gives up with pageCodeFive while this phone still rings.
        phone.send(invitation.copy(type = AppConstants.pageCodeFive))
        waitFor("the caller gave up") { toast("对方已挂断，聊天结束") }
        ring.findViewById<View>(R.id.ll_answer).performClick()
        // Answering after the caller gave up must not open a call screen.
        assertNull(shadowOf(ring).nextStartedActivity)
        waitFor("the ring closes") { ring.isFinishing }
        assertNull(CallService.pendingMessage)
    }
}
