/*
 * Runs a one-to-one video call. It publishes the local camera and microphone to the peer's ip and
 * plays the stream that arrives on the same ServiceConfig.videoStreamPort locally. The
 * keyVideoRole extra chooses the signalling side. As caller (modeCodeOne), it resends an
 * invitation every two seconds until an answer comes. As answerer (modeCodeTwo), it sends one
 * accept, built from CallService.pendingMessage, and starts the timer. Answers reach onMessage
 * through the CallService listener registered in bindListeners. awaitingAnswer links these steps:
 * it ends the invitation loop and decides whether a hang-up goes out as pageCodeFive or
 * pageCodeThree.
 */
package com.pribetix.emergency.activity.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.library.playback.Player
import com.library.playback.Publisher
import com.library.live.view.PlayerView
import com.library.live.view.PublishView
import com.library.playback.stream.LocalStreamSource
import com.library.playback.stream.RemoteStreamSource
import com.pribetix.emergency.R
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.service.CallService
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.service.network.ServiceConfig
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.formatDuration
import com.pribetix.emergency.utils.extension.registerReceiverCompat

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import luyao.util.ktx.ext.audioManager
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast

/**
 * Full-screen personal video call page.
 */
class PersonalVideoActivity : NoToolbarActivity(), View.OnClickListener, CallService.VideoMessageListener {

    /**
     * Looked up from the keyId extra. When no stored user has that id, publishing, the call
     * request, the invitation, hang-up and onMessage all return without doing anything.
     */
    private var peerUser: User? = null
    /**
     * Only modeCodeOne (send invitations) and modeCodeTwo (answer) start any signalling.
     */
    private var callType = 0
    private var publisher: Publisher? = null
    private var player: Player? = null
    /**
     * Shown by the timer; it grows by 1000 after each tick is displayed, so the first text shown
     * is the value for zero.
     */
    private var callElapsedMillis = 0L
    /**
     * True means loudspeaker. The hand-free button flips it, the headset receiver sets it, and
     * initView clears it when a wired headset is already on.
     */
    private var handFree = true
    /**
     * Stays -1 until initView reads the real mode; onDestroy writes it back.
     */
    private var savedAudioMode = -1
    /**
     * The caller waits while this is true. requestCall clears it, and so do any message from the
     * peer and sendHangUp.
     */
    private var awaitingAnswer = true
    private var peerId: Long = -1L
    /**
     * Clearing it does not stop the loop at once: the loop exits after its current one-second
     * delay.
     */
    private var timerRunning = true
    /**
     * Used as the sender in hang-up packets; requestCall takes account.sole instead.
     */
    private val sole: String by lazy {
        getSpValue(AppConstants.prefAccountSole, "")
    }
    private val account by lazy {
        // 通过ID查询账户
        val accountId = getSpValue(AppConstants.prefAccountId, -1L)
        // boxStore.boxFor():获取盒子
        val accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
        // 获取账户
        accountBox.get(accountId)
    }
    /**
     * Cancelled in onDestroy, which ends the invitation loop, the timer and any pending delayed
     * finish along with the page.
     */
    private val scope by lazy { JobCoroutineScope() }

    /**
     * ACTION_HEADSET_PLUG carries state 0 for unplugged, which routes sound to the speaker, and 1
     * for plugged, which routes it to the earpiece. Other values are ignored. The broadcast is
     * sticky, so registering the receiver delivers the last known state straight away.
     */
    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    handFree = true //扬声器
                    applySpeakerphone(handFree)
                    updateHandFreeIcon()
                } else if (intent.getIntExtra("state", 0) == 1) {
                    handFree = false //耳机
                    applySpeakerphone(handFree)
                    updateHandFreeIcon()
                }
            }
        }
    }

    private val mimeType = MediaFormat.MIMETYPE_VIDEO_AVC //h.264

    override fun getLayoutId(): Int = R.layout.activity_personal_video

    /**
     * The window flags are set before super.onCreate, so the call shows over the lock screen,
     * wakes the display and keeps it on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        ) // 全屏
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        super.onCreate(savedInstanceState)
    }

    /**
     * Each media object is stopped before it is released. The speaker and the saved audio mode are
     * restored, pendingMessage is cleared so a later call cannot reuse it, and setCallActive(true)
     * reverses the false set in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        publisher?.stop()
        publisher?.release()
        player?.stop()
        player?.release()
        stopCallTimer()
        applySpeakerphone(true)
        scope.cancel()
        audioManager?.mode = savedAudioMode
        CallService.pendingMessage = null
        CommunicationService.setCallActive(true)

    }

    /**
     * 点击事件
     */
    override fun onClick(v: View) {
        // findViewById returns the same view instance each time, so comparing it with the clicked
        // view picks the button.
        when (v) {
            findViewById<LinearLayout>(R.id.ll_hand_free) -> {
                // 1.点击免提
                handFree = !handFree
                applySpeakerphone(handFree)
                updateHandFreeIcon()
            }
            findViewById<LinearLayout>(R.id.ll_hand_up) -> {
                // 2.点击挂断
                stopCallTimer()
                // sendHangUp sends the packet and then closes the page itself.
                sendHangUp()
            }
            findViewById<LinearLayout>(R.id.ll_change_camera) -> {
                // 3.点击切换
                publisher?.switchCamera()
            }
        }
    }

    override fun bindListeners() {
        super.bindListeners()
        findViewById<LinearLayout>(R.id.ll_hand_up).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_change_camera).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_hand_free).setOnClickListener(this)
        CallService.addListener(this)
        registerReceiverCompat(headsetReceiver, IntentFilter(AudioManager.ACTION_HEADSET_PLUG))
    }

    override fun initData() {
        super.initData()
        // A missing extra gives 0 for the role and -1 for the id.
        callType = intent.getIntExtra(AppConstants.keyVideoRole, 0)
        peerId = intent.getLongExtra(AppConstants.keyId, -1L)
        val userBox = ObjectBox.boxStore.boxFor(User::class.java)
        peerUser = userBox.get(peerId)
    }

    override fun initView() {
        super.initView()
        // Set back to true in onDestroy.
        CommunicationService.setCallActive(false)
        startPublishing()
        startPlayback()
        requestCall()
        sendInvitation()
        // The current mode is saved before switching to MODE_IN_COMMUNICATION, and the voice-call
        // stream is set to its maximum volume.
        audioManager?.let { audioManager ->
            savedAudioMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.setStreamVolume(
                AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                AudioManager.FLAG_VIBRATE
            )
            if (audioManager.isWiredHeadsetOn) {
                handFree = false
            }
        }
        updateHandFreeIcon()
        // Runs after the headset check, so a plugged-in headset starts the call on the earpiece.
        applySpeakerphone(handFree)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        findViewById<LinearLayout>(R.id.ll_hand_up).setOnClickListener(null)
        findViewById<LinearLayout>(R.id.ll_change_camera).setOnClickListener(null)
        findViewById<LinearLayout>(R.id.ll_hand_free).setOnClickListener(null)
        CallService.removeListener(this)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must stay paired with the registerReceiver call in bindListeners.
        unregisterReceiver(headsetReceiver)
    }

    // 屏蔽返回键
    override fun onBackPressed() {}

    /**
     * 发布
     */
    private fun startPublishing() {
        // Frames are sent to the peer's ip on videoStreamPort. startPlayback listens on the
        // same local port, so both ends must use the same ServiceConfig value.
        val peer = peerUser ?: return
        val builder = Publisher.Builder(this, findViewById<PublishView>(R.id.publishView))
        // Frames go to the peer's ip on the shared port that startPlayback listens on.
        builder.setSource(RemoteStreamSource(peer.ip, ServiceConfig.videoStreamPort))
        builder.setFrameRate(15)
        builder.setMimeType(mimeType)
        builder.setEnableVideo(true)
        builder.setVideoBitrate(600 * 1024)
        builder.setBitrate(600 * 1024)
        builder.setBufferSize(64 * 1024)
        builder.setAudioBitrate(24 * 1024)
        // Frames are captured at 1280x720 and encoded at 640x360, at 15 frames per second and a
        // video bitrate of 600 * 1024.
        builder.setEncodeSize(640, 360)
        builder.setCaptureSize(1280, 720)
        builder.setEnableAudio(true)
        builder.setAutoReconnect(true)
        publisher = builder.build()
        publisher?.start()
    }

    private fun startPlayback() {
        val builder = Player.Builder(findViewById<PlayerView>(R.id.playerView))
        // Receives on the local videoStreamPort; it does not depend on peerUser, so playback
        // starts even without a peer.
        builder.setSource(LocalStreamSource(ServiceConfig.videoStreamPort))
        builder.setMimeType(mimeType)
        // A buffer level of 1 keeps latency low, and software decoding is chosen.
        builder.setBufferLevel(1)
        builder.setAutoStart(true)
        builder.setHardwareDecode(false)
        player = builder.build()
        player?.play()
    }

    private fun applySpeakerphone(speakerOn: Boolean) {
        audioManager?.apply {
            if (speakerOn) {
                isSpeakerphoneOn = true      // 扬声器
            } else {
                isSpeakerphoneOn = false   // 听筒
            }
        }
    }

    private fun updateHandFreeIcon() {
        if (handFree) {
            findViewById<ImageView>(R.id.iv_hand_free).setImageResource(R.drawable.icon_big_hand_free_close)

        } else {
            findViewById<ImageView>(R.id.iv_hand_free).setImageResource(R.drawable.icon_big_hand_free_open)
        }
    }

    /**
     * 开启定时器
     */

    private fun startCallTimer() {
        timerRunning = true
        // The loop runs on Default and posts each text update to Main, since views may only change
        // there. After about three seconds the display shows the value 2000.
        scope.launch(Dispatchers.Default) {
            while (timerRunning) {
                scope.launch(Dispatchers.Main) {
                    findViewById<TextView>(R.id.tv_count_time).text =
                        callElapsedMillis.formatDuration()
                }
                delay(1000L)
                //控制每1000毫秒执行一次
                callElapsedMillis += 1000 //计时器+1
            }
        }
    }

    /**
     *  提出请求
     */
    private fun requestCall() {
        // Only the answerer accepts; it stops waiting even when the peer lookup then fails.
        if (callType != AppConstants.modeCodeTwo) return
        awaitingAnswer = false //停止等待应答
        val peer = peerUser ?: return

        scope.launch(Dispatchers.Default) {
            // Name resolution and the send run off the main thread. With no pending message, the
            // send is skipped, but the timer still starts.
            val pending = CallService.pendingMessage ?: return@launch
            val remoteAddress = InetAddress.getByName(peer.ip)  //获取对方ip
            // The copy keeps the pending message's other fields and marks it as this side's
            // acceptance.
            val packet = pending.copy(
                senderSole = account.sole,
                type = AppConstants.pageCodeTwo
            )
            CallService.sendPacket(CallService.socket, remoteAddress, packet)
            scope.launch(Dispatchers.Main) {
                findViewById<LinearLayout>(R.id.ll_change_camera).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_hand_free).visibility = View.VISIBLE
            }
        }
        startCallTimer()  // 启动计时器
    }

    /**
     * 发送邀请
     */
    private fun sendInvitation() {
        // Only the caller sends invitations.
        if (callType != AppConstants.modeCodeOne) return
        val peer = peerUser ?: return
        val pending = CallService.pendingMessage ?: return
        val remoteAddress = InetAddress.getByName(peer.ip)
        // The invitation is the pending message with its type changed to friendCodeZero.
        val inviteMessage = pending.copy(type = AppConstants.friendCodeZero)
        scope.launch(Dispatchers.Default) {
            // Sends are two seconds apart; for example, an answer that arrives after 5 s means
            // sends at 0, 2 and 4 s.
            while (awaitingAnswer && isActive) {
                CallService.sendPacket(CallService.socket, remoteAddress, inviteMessage)
                delay(2000L)//每2秒执行一次
            }
        }
    }

    /**
     * 结束计时
     */
    private fun stopCallTimer() {
        timerRunning = false
    }

    /**
     * 时间到期关闭
     */
    private fun scheduleFinish() {
        // The two-second delay leaves the toast readable before the page closes.
        scope.launch(Dispatchers.Default) {
            delay(2000L)
            finish()
        }
    }

    private fun sendHangUp() {
        scope.launch(Dispatchers.Default) {
            val peer = peerUser ?: return@launch
            val pending = CallService.pendingMessage ?: return@launch
            val remoteAddress = InetAddress.getByName(peer.ip)
            val packet = pending.copy(
                senderSole = sole,
                type = if (awaitingAnswer) {
                    AppConstants.pageCodeFive
                } else {
                    AppConstants.pageCodeThree
                }
            )
            awaitingAnswer = false
            CallService.sendPacket(CallService.socket, remoteAddress, packet)
            // Cleared only after the send, because the copy above needs it.
            CallService.pendingMessage = null
            scope.launch(Dispatchers.Main) {
                finish()
                overridePendingTransition(0, R.anim.person_video_exit)
            }
        }
    }

    /**
     * Packets from anyone but this call's peer are ignored.
     */
    override fun onMessage(packet: VideoInvitationMessage, senderAddress: InetAddress) {
        val peer = peerUser ?: return
        if (packet.senderSole != peer.sole) return
        // 返回给主线程
        scope.launch(Dispatchers.Main) {
            awaitingAnswer = false
            // Hang-up (pageCodeThree), busy (pageCodeFour), refusal (pageCodeOne) and failure
            // (pageCodeSeven) all clear pendingMessage and close the page after two seconds; other
            // types only stop the waiting.
            when (packet.type) {
                AppConstants.pageCodeThree -> {
                    stopCallTimer()
                    awaitingAnswer = false
                    CallService.pendingMessage = null
                    this@PersonalVideoActivity.toast("结束通话")
                    scheduleFinish()
                }

                AppConstants.pageCodeFour -> {
                    awaitingAnswer = false
                    CallService.pendingMessage = null
                    this@PersonalVideoActivity.toast("好友正在通话中")
                    scheduleFinish()
                }

                AppConstants.pageCodeOne -> {
                    awaitingAnswer = false
                    CallService.pendingMessage = null
                    this@PersonalVideoActivity.toast("对方拒绝了你的通话要求")
                    scheduleFinish()
                }

                // On acceptance, pendingMessage is kept because sendHangUp builds its packet from
                // it.
                AppConstants.pageCodeTwo -> {
                    awaitingAnswer = false
                    this@PersonalVideoActivity.toast("开始通话")
                    startCallTimer()  // 启动计时器

                    findViewById<LinearLayout>(R.id.ll_change_camera).visibility =
                        View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_hand_free).visibility = View.VISIBLE
                }

                AppConstants.pageCodeSeven -> {
                    stopCallTimer()
                    awaitingAnswer = false
                    CallService.pendingMessage = null
                    this@PersonalVideoActivity.toast(getString(R.string.video_fail_hint2))
                    scheduleFinish()
                }
            }
        }
    }
}
