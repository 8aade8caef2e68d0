/*
 * Shows an incoming video call from the message held in CallService.pendingMessage and lets the
 * user reject or answer it. Callers are matched by sole against the local User box and shown in
 * the header. A reject copies the invitation, sends it to every matched user's ip and closes the
 * screen. An answer checks camera and microphone permissions before opening
 * PersonalVideoActivity. While the screen is open, CallService delivers invitation updates
 * through onMessage, which can end the call and finish after a two-second pause.
 */
package com.pribetix.emergency.activity.video

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pribetix.emergency.R
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.service.CallService
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.dialog.DialogUtils

import io.objectbox.kotlin.boxFor

import java.net.InetAddress

import kotlinx.android.synthetic.main.activity_accept_video.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.permission.PermissionRequest
import luyao.util.ktx.ext.permission.request

/**
 * Registers itself with CallService in bindListeners and removes itself in unbindListeners, so
 * remote updates only arrive while those hooks bracket the activity's life.
 */
class AcceptVideoActivity : NoToolbarActivity(), View.OnClickListener, CallService.VideoMessageListener {
    /**
     * Lazy, so the box lookup runs only when a reject first needs the sender sole; the id comes
     * from getSpValue called with AppConstants.prefAccountId and -1L.
     */
    private val currentAccount by lazy {
        ObjectBox.boxStore.boxFor<Account>().get(
            (getSpValue(AppConstants.prefAccountId, -1L) as Number).toLong()
        )
    }
    private val userBox by lazy { ObjectBox.boxStore.boxFor<User>() }
    private val currentUserSole by lazy { getSpValue(AppConstants.prefAccountSole, "") }
    /**
     * Filled by showCallerInfo and read by both buttons: reject sends one packet per entry, and
     * answer opens a call only when it holds exactly one user.
     */
    private val matchedUsers = mutableListOf<User>()
    /**
     * Every coroutine here is launched on this scope, and onDestroy cancels it, which also drops a
     * pending send or delayed finish.
     */
    private val helper by lazy { JobCoroutineScope() }
    /**
     * Created on first use in initData; onDestroy stops it again, which is harmless after a button
     * tap has already stopped it.
     */
    private val ringtonePlayer by lazy { MediaPlayer.create(this, R.raw.call) }
    /**
     * Set only when a one-to-one end message arrives; once true, both buttons just stop the
     * ringtone.
     */
    private var callEnded = false
    /**
     * Built on first use and then reused, so repeated taps show the same dialog instead of
     * stacking new ones.
     */
    private var permissionDialog: Dialog? = null
    private var deniedDialog: Dialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_accept_video
    }

    /**
     * The window flags are applied before super.onCreate runs, so the call screen can appear full
     * screen over the lock screen and keep the display on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        super.onCreate(savedInstanceState)
    }

    /**
     * Cancelling the scope after stopping the ringtone keeps queued coroutines from touching a
     * finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        ringtonePlayer?.stop()
        ringtonePlayer?.release()
        helper.cancel()
    }

    override fun bindListeners() {
        super.bindListeners()
        ll_reject.setOnClickListener(this)
        ll_answer.setOnClickListener(this)
        CallService.addListener(this)
    }

    /**
     * The caller header is filled before the looping ringtone starts; with no pending message the
     * header stays empty but the ringtone still plays.
     */
    override fun initData() {
        super.initData()
        showCallerInfo()
        ringtonePlayer?.isLooping = true
        ringtonePlayer?.start()
    }

    /**
     * Returns early when no invitation is pending. For example, if one user matches, that user's
     * head image and name are shown; if three match, only the one whose sole equals adminSole is
     * shown; if none match, or the admin is not among them, the views are left unchanged.
     */
    private fun showCallerInfo() {
        val msg = CallService.pendingMessage ?: return
        matchedUsers.clear()
        matchedUsers.addAll(userBox.query().filter {
            msg.memberSoles.split(",").contains(it.sole)
        }.build().find())
        if (matchedUsers.size == 1) {
            Glide.with(this)
                .load(HeadImageMapper.getHeadResId(matchedUsers[0].headImage))
                .apply(
                    RequestOptions.bitmapTransform(
                        CircleCrop()
                    )
                )
                .into(iv_head)
            tv_name.text = matchedUsers[0].userName
        } else if (matchedUsers.size > 1) {
            val admin = matchedUsers.find { it.sole == msg.adminSole }
            if (admin != null) {
                Glide.with(this)
                    .load(HeadImageMapper.getHeadResId(admin.headImage))
                    .apply(
                        RequestOptions.bitmapTransform(
                            CircleCrop()
                        )
                    )
                    .into(iv_head)
                tv_name.text = admin.userName
            }
        }
    }

    override fun unbindListeners() {
        super.unbindListeners()
        ll_reject.setOnClickListener(null)
        ll_answer.setOnClickListener(null)
        CallService.removeListener(this)
    }

    override fun onClick(v: View) {
        if (v == ll_reject) {
            if (!callEnded) {
                val msg = CallService.pendingMessage
                if (msg != null) {
                    // The reject runs off the click path because InetAddress.getByName can block
                    // on a name lookup for each user's ip.
                    helper.launch(Dispatchers.IO) {
                        // The reply keeps the invitation's fields but carries this account's sole
                        // and type pageCodeOne, the same type that onMessage announces
                        // as a member leaving in a group.
                        val reject = msg.copy(
                            senderSole = currentAccount.sole,
                            type = AppConstants.pageCodeOne
                        )
                        matchedUsers.forEach { user ->
                            val address = InetAddress.getByName(user.ip)
                            CallService.sendPacket(CallService.socket, address, reject)
                        }
                        this@AcceptVideoActivity.putSpValue(AppConstants.prefLastVoiceSole, reject.sole)
                        // pendingMessage is cleared only after every packet is sent and
                        // reject.sole has been stored by putSpValue under
                        // AppConstants.prefLastVoiceSole.
                        CallService.pendingMessage = null
                        finish()
                        overridePendingTransition(0, R.anim.common_bottom_out)
                    }
                }
            }
            // The ringtone stops at once on the tap, even when the call already ended or no
            // message is pending, while the packets are still being sent.
            ringtonePlayer?.stop()
        } else if (v == ll_answer) {
            if (!callEnded) {
                // Answering needs both CAMERA and RECORD_AUDIO; the lambdas handed to the builder
                // decide whether a rationale dialog, the denied dialog or the video screen
                // follows.
                request(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                ) {
                    onShowRationale { rationale: PermissionRequest ->
                        if (permissionDialog == null) {
                            permissionDialog =
                                DialogUtils.createMessageDialog(
                                    this@AcceptVideoActivity,
                                    ResourceUtils.getString(R.string.permission_user_content),
                                    negativeText = ResourceUtils.getString(R.string.permission_negative),
                                    positiveText = ResourceUtils.getString(R.string.permission_positive)
                                ) {
                                    // The dialog's positive action hands control back to
                                    // rationale.retryRequestPermissions(), so the request goes on only after the user
                                    // confirms.
                                    rationale.retryRequestPermissions()
                                }
                        }
                        permissionDialog?.show()
                    }
                    onGranted {
                        if (matchedUsers.size > 1) {
                            // Group calls are not handled here.
                        } else if (matchedUsers.size == 1) {
                            // Opens the one-to-one video screen with the matched user's id and
                            // role modeCodeTwo, as a new task that stays out of the recents list.
                            startActivity(
                                Intent(this@AcceptVideoActivity, PersonalVideoActivity::class.java)
                                    .putExtra(AppConstants.keyId, matchedUsers[0].id)
                                    .putExtra(AppConstants.keyVideoRole, AppConstants.modeCodeTwo)
                                    .setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    )
                            )
                            overridePendingTransition(R.anim.common_bottom_in, R.anim.common_bottom_out)
                            // Finishing after startActivity keeps this screen from reappearing
                            // under the video call.
                            finish()
                        }
                    }
                    onNeverAskAgain { _: List<String> ->
                        if (deniedDialog == null) {
                            // deniedDialog is shared with the list callback below, so whichever
                            // callback runs first builds it and the other reuses it.
                            deniedDialog =
                                DialogUtils.createMessageDialog(
                                    this@AcceptVideoActivity,
                                    ResourceUtils.getString(R.string.permission_settings_content),
                                    negativeText = ResourceUtils.getString(R.string.permission_not_granted),
                                    positiveText = ResourceUtils.getString(R.string.permission_settings)
                                ) {
                                    // The dialog's positive action calls openAppSettings
                                    // with this activity.
                                    this@AcceptVideoActivity.openAppSettings()
                                }
                        }
                        deniedDialog?.show()
                    }
                    onDenied { deniedPermissions: List<String> ->
                        if (deniedPermissions.isNotEmpty()) {
                            if (deniedDialog == null) {
                                deniedDialog =
                                    DialogUtils.createMessageDialog(
                                        this@AcceptVideoActivity,
                                        ResourceUtils.getString(R.string.permission_settings_content),
                                        negativeText = ResourceUtils.getString(R.string.permission_not_granted),
                                        positiveText = ResourceUtils.getString(R.string.permission_settings)
                                    ) {
                                        this@AcceptVideoActivity.openAppSettings()
                                    }
                            }
                            deniedDialog?.show()
                        }
                    }
                }
            }
            // As with reject, the ringtone stops before the permission outcome is known.
            ringtonePlayer?.stop()
        }
    }

    /**
     * Back is swallowed, so the screen closes only through reject, answer or an end message from
     * the remote side.
     */
    override fun onBackPressed() {
        // Not allow back.
    }

    /**
     * Runs on helper. The member count comes from splitting memberSoles on commas: "a,b,c" gives 3
     * and takes the group branch, while "a,b" gives 2 and takes the one-to-one branch.
     */
    override fun onMessage(message: VideoInvitationMessage, address: InetAddress) {
        helper.launch(Dispatchers.Main) {
            if (message.memberSoles.split(",").size > 2) {
                when (message.type) {
                    AppConstants.pageCodeSix -> {
                        // The sender is looked up by sole; if no local user matches, the notice is
                        // skipped.
                        val fromUser = userBox.query()
                            .equal(User_.sole, message.senderSole)
                            .build()
                            .findFirst()
                        if (fromUser != null) {
                            this@AcceptVideoActivity.toast("${fromUser.userName} 离开视频聊天")
                        }
                    }
                    AppConstants.pageCodeOne -> {
                        val fromUser = userBox.query()
                            .equal(User_.sole, message.senderSole)
                            .build()
                            .findFirst()
                        if (fromUser != null) {
                            this@AcceptVideoActivity.toast("${fromUser.userName} 离开视频聊天")
                        }
                    }
                    // pageCodeTwo is the only group type that announces a member joining; any type
                    // not listed here is ignored.
                    AppConstants.pageCodeTwo -> {
                        val fromUser = userBox.query()
                            .equal(User_.sole, message.senderSole)
                            .build()
                            .findFirst()
                        if (fromUser != null) {
                            this@AcceptVideoActivity.toast("${fromUser.userName} 加入视频聊天")
                        }
                    }
                }
            } else {
                when (message.type) {
                    AppConstants.pageCodeThree -> {
                        // Setting callEnded first makes taps during the two-second pause before
                        // finish do nothing except stop the ringtone.
                        callEnded = true
                        this@AcceptVideoActivity.toast("结束通话")
                        // Clearing the pending invitation keeps the same message from being read
                        // after this screen has reacted to the end of the call.
                        CallService.pendingMessage = null
                        finishDelayed()
                    }
                    // pageCodeFive ends the call the same way as pageCodeThree, but with the
                    // notice that the other side hung up.
                    AppConstants.pageCodeFive -> {
                        callEnded = true
                        this@AcceptVideoActivity.toast("对方已挂断，聊天结束")
                        CallService.pendingMessage = null
                        finishDelayed()
                    }
                }
            }
        }
    }

    /**
     * Waits 2000 ms before finishing so the end-of-call notice stays on screen; if the activity is
     * destroyed first, cancelling helper drops the finish.
     */
    private fun finishDelayed() {
        helper.launch(Dispatchers.IO) {
            delay(2000L)
            finish()
        }
    }
}
