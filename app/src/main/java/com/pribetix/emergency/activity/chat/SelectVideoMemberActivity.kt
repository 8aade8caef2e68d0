/*
 * Lets the user pick a recently active member and start a one-to-one video call. initViews builds
 * the candidate list from the intent's user list, or from every stored user, with the current
 * account placed first. initData hands that list to the adapter, and the search box then narrows
 * what the adapter shows by name. The action button is enabled only while the adapter reports a
 * selection. Tapping it requests camera and microphone permission; on grant with exactly one
 * selection, it stores a VideoInvitationMessage in CallService.pendingMessage, opens
 * PersonalVideoActivity and finishes.
 */
package com.pribetix.emergency.activity.chat

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.video.PersonalVideoActivity
import com.pribetix.emergency.adapter.SelectVideoMemberAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.service.CallService
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.dialog.DialogUtils
import kotlinx.android.synthetic.main.act_select_video_member.*
import kotlinx.android.synthetic.main.activity_base.*
import luyao.util.ktx.ext.md5
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.permission.request
import luyao.util.ktx.ext.sp.getSpValue

/**
 * 选择视频通话成员
 */
class SelectVideoMemberActivity : ToolbarActivity(), TextWatcher, View.OnClickListener,
    SelectVideoMemberAdapter.onSelectVideoMemberAdapterListener {
    // 用户信息
    private var users: MutableList<User> = mutableListOf()

    // 用户列表
    private var userList: String = ""

    // 权限提示弹窗
    private var rationaleDialog: Dialog? = null

    // 权限被拒弹窗
    private var deniedDialog: Dialog? = null

    // 成员适配器
    private lateinit var adapter: SelectVideoMemberAdapter

    // 获取用户信息
    private val account by lazy {
        // Loads the Account whose id is saved in preferences under prefAccountId, with -1L as the
        // fallback id. Its first use is in initViews.
        ObjectBox.boxStore.boxFor(Account::class.java).get(
            getSpValue(
                AppConstants.prefAccountId, -1L
            )
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.act_select_video_member
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun getActionTextId(): Int {
        return R.string.okay
    }

    override fun getTitleId(): Int {
        return R.string.title_select_member
    }

    override fun bindListeners() {
        super.bindListeners()
        ed_search.addTextChangedListener(this)
        fl_action.setOnClickListener(this)
    }

    override fun initViews() {
        super.initViews()
        // The user list is kept as one plain string, and the query below matches against it as
        // text.
        userList = intent.getStringExtra(AppConstants.keyUserList)
        // 根据用户列表获取用户
        val users = if (userList.isNotEmpty()) {
            // The filter runs in memory with a substring test on the raw string. Any user whose
            // sole appears anywhere inside userList is picked, including one that is only part of
            // a longer value.
            ObjectBox.boxStore.boxFor(User::class.java).query()
                .filter { user -> userList.contains(user.sole) }
                .build()
                .find()
        } else {
            // An empty user list makes every stored user a candidate.
            ObjectBox.boxStore.boxFor(User::class.java).all
        }
        // 添加发起通话者
        this.users.add(User(userName = account.userName, headImage = account.headImage, sole = account.sole))
        // The caller is added above without any check, but other users must have a heartbeat under
        // 60,000 ms old. For example, a heartbeat 45 s ago passes and one 90 s ago is dropped.
        this.users.addAll(users.filter {
            (System.currentTimeMillis() - it.heartbeatTimeMills) < 60 * 1000
        })
    }

    override fun initData() {
        super.initData()
        recyclerview.setHasFixedSize(false)
        recyclerview.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        // users[0] is always the caller added in initViews, so this index never fails once
        // initViews has run.
        adapter = SelectVideoMemberAdapter(listOf(users[0]), this)
        recyclerview.adapter = adapter
        // Shows the full candidate list. The search handler later swaps in filtered copies but
        // never changes users itself.
        adapter.setNewData(users)
        updateActionButton()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        ed_search.removeTextChangedListener(this)
        fl_action.setOnClickListener(null)
    }

    /**
     * 权限提示
     */
    private fun requestCameraPermissions() {
        // The rationale dialog is built once and reused. Its positive button retries the same
        // permission request.
        request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) {
            onShowRationale {
                if (rationaleDialog == null) {
                    rationaleDialog = DialogUtils.createMessageDialog(
                        activity = this@SelectVideoMemberActivity,
                        message = ResourceUtils.getString(R.string.auth_camera_rationale),
                        okButtonText = ResourceUtils.getString(R.string.cancel),
                        cancelButtonText = ResourceUtils.getString(R.string.gotit),
                        onPositiveClick = { it.retryRequestPermissions() }
                    )
                }
                rationaleDialog?.show()
            }
            onGranted {
                // 拨号
                if (adapter.getSelectData().size == 1) {
                    // The invitation id is the md5 of the caller's sole joined with the current
                    // millis. memberSoles is "callerSole,selectedSole", and the caller is both
                    // admin and sender.
                    val message = VideoInvitationMessage(
                        sole = (account.sole + System.currentTimeMillis()).md5(),
                        adminSole = account.sole,
                        senderSole = account.sole,
                        memberSoles = account.sole + "," + adapter.getSelectData()[0].sole,
                        type = AppConstants.friendCodeZero
                    )
                    // The message is handed over through this static field, set before the video
                    // screen is started so that screen can read it.
                    CallService.pendingMessage = message
                    val intent = Intent(this@SelectVideoMemberActivity, PersonalVideoActivity::class.java)
                    intent.putExtra(AppConstants.keyId, adapter.getSelectData()[0].id)
                    intent.putExtra(AppConstants.keyVideoRole, AppConstants.modeCodeOne)
                    startActivity(intent)
                    // 进入过去效果
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
                    // Finishing removes this picker, so pressing back from the call does not
                    // return here.
                    finish()
                }
            }
            onDenied {
                if (deniedDialog == null) {
                    deniedDialog = DialogUtils.createMessageDialog(
                        activity = this@SelectVideoMemberActivity,
                        message = ResourceUtils.getString(R.string.auth_camera_denied),
                        okButtonText = ResourceUtils.getString(R.string.not_now),
                        cancelButtonText = ResourceUtils.getString(R.string.go_settings),
                        onPositiveClick = { openAppSettings() }
                    )
                }
                // onDenied and onNeverAskAgain share one dialog, shown only if it is not already
                // visible, so the two callbacks never stack two copies.
                deniedDialog?.also {
                    if (it.isShowing.not()) {
                        it.show()
                    }
                }
            }
            onNeverAskAgain {
                // Reacts only when at least one permission is reported as never-ask-again.
                if (it.isNotEmpty()) {
                    if (deniedDialog == null) {
                        deniedDialog = DialogUtils.createMessageDialog(
                            activity = this@SelectVideoMemberActivity,
                            message = ResourceUtils.getString(R.string.auth_camera_denied),
                            okButtonText = ResourceUtils.getString(R.string.not_now),
                            cancelButtonText = ResourceUtils.getString(R.string.go_settings),
                            onPositiveClick = { openAppSettings() }
                        )
                    }
                    deniedDialog?.also { dialog ->
                        if (dialog.isShowing.not()) {
                            dialog.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter calls this on each selection change, which keeps the action button's enabled
     * state in step with the selection.
     */
    override fun onSelectVideoMemberAdapterSelect() {
        updateActionButton()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Clearing the search restores the full candidate list, caller included.
        if (s.isEmpty()) {
            adapter.setNewData(users)
        } else {
            // The match is a case-sensitive substring test on userName. The caller's own entry
            // stays visible only if its name matches too.
            val datas = users.filter { data ->
                data.userName.contains(s.toString())
            }
            adapter.setNewData(datas.toMutableList())
        }
    }

    override fun onClick(v: View) {
        when (v) {
            fl_action -> {
                requestCameraPermissions()
            }
        }
    }

    /**
     * 更新操作按钮
     */
    private fun updateActionButton() {
        // One or more selections enable the button, though the grant handler dials only when
        // exactly one is selected.
        fl_action.isEnabled = adapter.getSelectData().size > 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }
}
