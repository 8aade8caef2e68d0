/*
 * Shows a stored user's profile and, based on the friend relation between that user and the
 * signed-in account, offers add, accept, chat, video call, location and delete actions. initData
 * reads the user id from the launching intent, and initView then loads the User and FriendRelation
 * from ObjectBox, so initData has to run first. The profile fields and the visible button group
 * are then drawn from those two objects. Relation changes are saved to the local relation box and
 * queued as Broadcast records addressed to the other user. A receiver registered in bindListeners
 * reloads the relation or the user when app-wide notifications arrive.
 */
package com.pribetix.emergency.activity.friend

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.chat.PersonalChatRoomActivity
import com.pribetix.emergency.activity.location.FriendLocationActivity
import com.pribetix.emergency.activity.video.PersonalVideoActivity
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.Broadcast_
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.service.ChatMessageStore
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.dialog.DialogUtils
import luyao.util.ktx.ext.loge
import luyao.util.ktx.ext.md5
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.permission.PermissionRequest
import luyao.util.ktx.ext.permission.request

/**
 * One onClick serves every button bound in bindListeners. It tells them apart by comparing the
 * clicked view with the cached views.
 */
class FriendInformationActivity : NoToolbarActivity(), View.OnClickListener {

    /**
     * The profile on screen. showUserInfo and sendRelationBroadcast do nothing while it is null.
     */
    private var user: User? = null
    /**
     * The relation between the current account and the shown user. When it is null,
     * updateFriendButtons shows the add-friend group and the status-based click actions do
     * nothing.
     */
    private var relation: FriendRelation? = null
    /**
     * Stays -1 until initData runs, and is also the value when the intent carries no id extra.
     */
    private var userId: Long = -1L
    private val userBoxLazy by lazy { ObjectBox.boxStore.boxFor(User::class.java) }
    private val relationBoxLazy by lazy { ObjectBox.boxStore.boxFor(FriendRelation::class.java) }
    private val accountBoxLazy by lazy { ObjectBox.boxStore.boxFor(Account::class.java) }
    /**
     * Resolved only once, on the first currentAccount call, so every later call in this activity
     * reuses the same Account instance.
     */
    private val accountLazy by lazy {
        // The result is cast through Number, so either an Int or a Long stored value becomes a
        // Long. A non-numeric value would throw ClassCastException here.
        val accountId = (getSpValue(AppConstants.prefAccountId, -1L) as Number).toLong()
        accountBoxLazy.get(accountId)
    }
    /**
     * Both dialogs are built on first need and then kept. Repeated prompts show the same instance
     * instead of creating new ones.
     */
    private var permissionDialog: Dialog? = null
    private var rationaleDialog: Dialog? = null

    /**
     * Registered for two actions in bindListeners and unregistered in unbindListeners, so updates
     * only arrive between those calls.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                when (it.action) {
                    // Re-reads the relation that is owned by the current account and matches the
                    // sole sent in the extra. The screen changes only when such a row exists.
                    AppConstants.broadcastNotifyFriendRelation -> {
                        val sole = it.getStringExtra(AppConstants.keySole)
                        val query = relationBoxLazy.query().apply {
                            equal(
                                FriendRelation_.owners,
                                currentAccount().sole
                            )
                            equal(FriendRelation_.sole, sole)
                        }.build()
                        query.findFirst()?.let { relationFriend ->
                            relation = relationFriend
                            updateFriendButtons()
                        }
                    }

                    // Reloads the profile only when the changed id equals the shown user's id.
                    // Changes to other users are ignored.
                    AppConstants.broadcastUserChange -> {
                        // This local value shadows the userId field. A missing extra gives -1,
                        // which never matches a stored user id.
                        val userId = it.getLongExtra(AppConstants.keyId, -1)
                        if (user != null && userId == user!!.id) {
                            user = userBoxLazy.get(userId)
                            showUserInfo()
                        }
                    }
                }
                Unit // keeps the when a statement (its branches end in Unit? and an if)
            }
        }
    }

    /**
     * Passes the camera and microphone permissions to request and registers four handlers on the
     * callback object. Which handler runs is decided inside those calls, so the comments below
     * describe only what each handler does.
     */
    private fun requestVideoPermissions() {
        request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) {
            onShowRationale { request: PermissionRequest ->
                if (permissionDialog == null) {
                    // The first handler builds the permission dialog once. Its confirm action
                    // calls request.retryRequestPermissions() on the request object this handler received.
                    permissionDialog = DialogUtils.createMessageDialog(
                        this@FriendInformationActivity,
                        ResourceUtils.getString(R.string.video_permission_title),
                        null,
                        ResourceUtils.getString(R.string.refuse),
                        ResourceUtils.getString(R.string.accept)
                    ) {
                        request.retryRequestPermissions()
                    }

                }

                // Shown every time this handler runs, whether the dialog was just built or reused.
                permissionDialog?.show()

            }

            // The second handler needs a loaded user. If the communication service is connected,
            // it creates an invitation and opens the video screen; otherwise it shows a failure
            // dialog.
            onGranted {
                user?.let { user ->
                    if (CommunicationService.isConnected()) {
                        // The first argument is the md5 of the account sole
                        // followed by the current time in milliseconds. For example, sole "abc" at
                        // time 1234 gives the input "abc1234". The member string joins both soles
                        // with a comma, for example "abc,xyz".
                        val message = VideoInvitationMessage(
                            "${currentAccount().sole}${System.currentTimeMillis()}".md5(),
                            currentAccount().sole,
                            currentAccount().sole,
                            "${currentAccount().sole},${user.sole}",
                            AppConstants.friendCodeZero
                        )
                        // The invitation is stored before startActivity, so it is already in place
                        // when the video activity is launched.
                        ChatMessageStore.setPendingMessage(message)
                        val intent = Intent(
                            this@FriendInformationActivity,
                            PersonalVideoActivity::class.java
                        )
                        // Passes the id taken from the launching intent rather than user.id,
                        // together with the caller role value.
                        intent.putExtra(AppConstants.keyId, userId)
                        intent.putExtra(
                            AppConstants.keyVideoRole,
                            AppConstants.modeCodeOne
                        )
                        startActivity(intent)
                        // Custom enter and exit animations replace the default activity
                        // transition.
                        overridePendingTransition(R.anim.video_slide_in, R.anim.video_slide_out)
                    } else {
                        // This offline dialog is created fresh on each attempt and has only a
                        // confirm button. Unlike the permission dialogs, it is not cached.
                        DialogUtils.createMessageDialog(
                            this@FriendInformationActivity,
                            getString(R.string.video_fail_hint),
                            getString(R.string.hint),
                            null,
                            getString(R.string.confirm)
                        ).show()
                    }
                }
            }

            // The third handler ignores the list it receives and shows the shared rationale
            // dialog. That dialog's action calls openAppSettings on this activity.
            onNeverAskAgain { _: List<String> ->
                if (rationaleDialog == null) {
                    rationaleDialog = DialogUtils.createMessageDialog(
                        this@FriendInformationActivity,
                        ResourceUtils.getString(R.string.video_permission_denied),
                        null,
                        ResourceUtils.getString(R.string.cancel),
                        ResourceUtils.getString(R.string.go_setting)
                    ) {
                        this@FriendInformationActivity.openAppSettings()
                    }
                }

                rationaleDialog?.show()
            }

            // The fourth handler shows the same rationale dialog, but only for a non-empty list.
            // Because both handlers share the rationaleDialog field, whichever runs first builds
            // it.
            onDenied { deniedList: List<String> ->
                if (deniedList.isNotEmpty()) {

                    if (rationaleDialog == null) {
                        rationaleDialog = DialogUtils.createMessageDialog(
                            this@FriendInformationActivity,
                            ResourceUtils.getString(R.string.video_permission_denied),
                            null,
                            ResourceUtils.getString(R.string.cancel),
                            ResourceUtils.getString(R.string.go_setting)
                        ) {
                            this@FriendInformationActivity.openAppSettings()
                        }
                    }

                    rationaleDialog?.show()
                }
            }
        }
    }

    /**
     * Makes sure a one-to-one conversation exists for the current relation. If none is found, it
     * saves one locally and queues a Broadcast so the friend gets a matching conversation. It does
     * nothing when the relation is null or the conversation already exists.
     */
    private fun createConversationAndBroadcast() {
        val box = ObjectBox.boxStore.boxFor(Conversation::class.java)
        relation?.let {
            val sole =
                DeviceIdGenerator.hashSortedPair(it.senderSole, it.receiverSole)
            val query = box.query().apply {
                equal(Conversation_.ownerSole, currentAccount().sole)
                equal(Conversation_.sole, sole)
                // ObjectBox integer conditions take a Long, hence the toLong on the type code.
                equal(Conversation_.type, AppConstants.selectCodeOne.toLong())
            }.build()
            query.findFirst() ?: run {
                // Members are stored as a JSON array holding the current account, converted to a
                // User, followed by the shown user.
                val members = listOf(currentAccount().toUser(), user)
                val conversation = Conversation(
                    sole = sole,
                    type = AppConstants.selectCodeOne,
                    ownerSole = currentAccount().sole,
                    members = JSON.toJSONString(members),
                    updateTimeMills = System.currentTimeMillis(),
                )
                // The conversation is saved while the current account is still its owner. The
                // owner change on the next line happens after put, so the stored row keeps the
                // local owner.
                box.put(conversation)
                // Re-pointing the owner to the friend makes the JSON queued below describe the
                // friend's own copy of the conversation.
                conversation.ownerSole = user!!.sole
                // Queued from the current account to the friend with the conversation type code.
                // The JSON is built from the object after its owner was changed.
                val conversationBroadcast = Broadcast(
                    ownersSole = currentAccount().sole,
                    toSole = user!!.sole,
                    type = AppConstants.conversationCodeFour,
                    data = JSON.toJSONString(conversation)
                )
                val broadcastBox = ObjectBox.boxStore.boxFor(Broadcast::class.java)
                broadcastBox.put(conversationBroadcast)
            }
        }

    }

    /**
     * Computes the conversation sole exactly as createConversationAndBroadcast does, so the chat
     * room opens the conversation just ensured. It does nothing when there is no relation.
     */
    private fun openChatRoom() {
        this.relation?.let { relation ->
            val chatIntent = Intent(this, PersonalChatRoomActivity::class.java)
            chatIntent.putExtra(
                AppConstants.keyConversationSole,
                DeviceIdGenerator.hashSortedPair(relation.senderSole, relation.receiverSole)
            )
            ActivityNavigator.startActivityWithTransition(
                this, PersonalChatRoomActivity::class.java, chatIntent
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_friend_information
    }

    override fun initData() {
        super.initData()
        // -1 when the intent has no id extra.
        userId = intent.getLongExtra(AppConstants.keyId, -1)
    }

    override fun initView() {
        super.initView()
        // Makes the status bar transparent and switches its icons and text to the dark style.
        ImmersionBar.with(this).transparentBar().statusBarDarkFont(true).init()
        user = userBoxLazy[userId]
        // Looks the relation up only by the sole derived from the account sole and the user sole,
        // in that order. No owner condition is applied, unlike the receiver's query.
        relation = relationBoxLazy.query()
            .equal(
                FriendRelation_.sole,
                DeviceIdGenerator.hashSortedPair(currentAccount().sole, user!!.sole)
            )
            .build().findFirst()
        if (relation == null) {
            "friendRelation null".loge(logTag)
        } else {
            "friendRelation = ${relation!!}".loge(logTag)
        }
        // Fills the profile first, then chooses the button group from the relation that was just
        // loaded.
        showUserInfo()
        updateFriendButtons()
    }

    /**
     * Binds all seven buttons and registers the receiver. unbindListeners undoes exactly these
     * steps, so the two must stay in step.
     */
    override fun bindListeners() {
        super.bindListeners()
        findViewCached<FrameLayout>(R.id.fl_back).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_add_friend).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_vedio_call).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_agree).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_path).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_delete).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_chat).setOnClickListener(this)
        // A single filter holds both actions, so one receiver serves relation and user updates.
        val intentFilter =
            IntentFilter(AppConstants.broadcastNotifyFriendRelation)
        intentFilter.addAction(AppConstants.broadcastUserChange)
        registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        findViewCached<FrameLayout>(R.id.fl_back).setOnClickListener(null)
        findViewCached<TextView>(R.id.tv_add_friend).setOnClickListener(null)
        findViewCached<TextView>(R.id.tv_vedio_call).setOnClickListener(null)
        findViewCached<TextView>(R.id.tv_agree).setOnClickListener(null)
        findViewCached<TextView>(R.id.tv_path).setOnClickListener(null)
        findViewCached<TextView>(R.id.tv_delete).setOnClickListener(null)
        findViewCached<TextView>(R.id.tv_chat).setOnClickListener(null)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This call therefore depends on bindListeners having run.
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * The avatar resource comes from HeadImageMapper for the stored headImage value and is loaded
     * through Glide. The text fields are copied as they are. With no user, the views keep whatever
     * they showed before.
     */
    private fun showUserInfo() {
        user?.let { user ->
            Glide.with(this).load(HeadImageMapper.getHeadResId(user.headImage))
                .into(findViewCached<ImageView>(R.id.iv_big_head))
            findViewCached<TextView>(R.id.tv_area).text = user.city
            findViewCached<TextView>(R.id.tv_name).text = user.userName
            findViewCached<TextView>(R.id.tv_gender).text = user.gender
            findViewCached<TextView>(R.id.tv_introduce).text = user.signature
        }
    }

    /**
     * Exactly one of the add, added and apply groups ends up visible. A first-level status shows
     * add when the current account is the sender and apply otherwise. Level two or four shows
     * added. Any other status, or no relation, shows add.
     */
    private fun updateFriendButtons() {
        relation?.let {
            when (it.status) {
                AppConstants.levelCodeOne -> {
                    // Whether the current account sent the request decides between waiting on the
                    // add screen and seeing the apply screen that offers agreement.
                    if (currentAccount().sole == it.senderSole) {
                        findViewCached<FrameLayout>(R.id.fl_friend_add).visibility = View.VISIBLE
                        findViewCached<LinearLayout>(R.id.ll_friend_added).visibility = View.GONE
                        findViewCached<LinearLayout>(R.id.ll_friend_apply).visibility = View.GONE
                    } else {
                        findViewCached<FrameLayout>(R.id.fl_friend_add).visibility = View.GONE
                        findViewCached<LinearLayout>(R.id.ll_friend_added).visibility = View.GONE
                        findViewCached<LinearLayout>(R.id.ll_friend_apply).visibility = View.VISIBLE
                        // The apply group shows the introduce text the sender attached to the
                        // relation.
                        findViewCached<TextView>(R.id.tv_verification_information).text =
                            it.introduce
                    }
                }

                AppConstants.levelCodeTwo, AppConstants.levelCodeFour -> {
                    findViewCached<FrameLayout>(R.id.fl_friend_add).visibility = View.GONE
                    findViewCached<LinearLayout>(R.id.ll_friend_added).visibility = View.VISIBLE
                    findViewCached<LinearLayout>(R.id.ll_friend_apply).visibility = View.GONE
                }

                else -> {
                    // Reached for any other status code, such as the third and sixth level codes
                    // set by the delete flow.
                    findViewCached<FrameLayout>(R.id.fl_friend_add).visibility = View.VISIBLE
                    findViewCached<LinearLayout>(R.id.ll_friend_added).visibility = View.GONE
                    findViewCached<LinearLayout>(R.id.ll_friend_apply).visibility = View.GONE
                }
            }
        } ?: run {
            // With no relation, the screen looks the same as for an unrecognised status.
            findViewCached<FrameLayout>(R.id.fl_friend_add).visibility = View.VISIBLE
            findViewCached<LinearLayout>(R.id.ll_friend_added).visibility = View.GONE
            findViewCached<LinearLayout>(R.id.ll_friend_apply).visibility = View.GONE
        }
    }

    // Accepts the pending friend request and sends the updated relation back to its sender
    private fun createLoadingDialog() {
        // Without a relation there is nothing to accept, so the method returns before changing
        // anything.
        val relation = relation ?: return
        relation.apply {
            // Level two is the status that updateFriendButtons shows as added, and that onClick
            // requires before starting a video call or opening the location screen.
            status = AppConstants.levelCodeTwo
            updateTimeMills = System.currentTimeMillis()
        }
        // The relation is saved locally before the broadcast is queued, so the local box already
        // reflects the acceptance.
        relationBoxLazy.put(relation)
        // The copy names the original sender as owner, so the queued JSON describes the sender's
        // own record. The local object keeps its own owner.
        val friendDto = relation.copy(owners = relation.senderSole)
        val broadcast = Broadcast(
            ownersSole = currentAccount().sole,
            toSole = relation.senderSole,
            type = AppConstants.conversationCodeTwo,
            data = JSON.toJSONString(friendDto)
        )
        val broadcastBox = ObjectBox.boxStore.boxFor(Broadcast::class.java)
        broadcastBox.put(broadcast)
        // Redraws the buttons for the new status, then sends a friend-change notification through
        // the app context. That notification is skipped when no context is available.
        updateFriendButtons()
        ResourceUtils.getContext()
            ?.sendBroadcast(Intent(AppConstants.broadcastFriendChange))
    }


    /**
     * Views are matched by reference against the cache, and the first matching branch handles the
     * click.
     */
    override fun onClick(v: View) {
        when {
            v == findViewCached<FrameLayout>(R.id.fl_back) -> {
                ActivityNavigator.finishActivity(this)
            }

            v == findViewCached<TextView>(R.id.tv_add_friend) -> {
                // The add-friend screen receives the same user id this screen was opened with.
                val venues = Intent(this, AddFriendActivity::class.java)
                venues.putExtra(AppConstants.keyId, userId)
                ActivityNavigator.startActivityWithTransition(
                    this, AddFriendActivity::class.java, venues
                )
            }

            v == findViewCached<TextView>(R.id.tv_vedio_call) -> {
                val localUser = user ?: run {
                    // No loaded user means the call is refused with the same message as an offline
                    // user.
                    toast(R.string.user_offline)
                    return
                }

                // Both checks must pass: the online flag must be true, and the last heartbeat must
                // be within 60 * 1000 = 60000 ms. A heartbeat 61000 ms old is refused, while one
                // 59000 ms old passes.
                if (!localUser.isOnline || System.currentTimeMillis() - localUser.heartbeatTimeMills > 60 * 1000) {
                    toast(R.string.user_offline)
                    return
                }

                // Without a relation the click is ignored silently.
                val statusRelation = relation ?: return

                // Only an accepted relation at level two proceeds to the permission request. Level
                // four shows a message, and every other status does nothing.
                when (statusRelation.status) {
                    AppConstants.levelCodeTwo -> {
                        requestVideoPermissions()
                    }

                    AppConstants.levelCodeFour -> {
                        toast(R.string.friend_deleted_you)
                    }

                    else -> {}
                }
            }

            v == findViewCached<TextView>(R.id.tv_agree) -> {
                createLoadingDialog()
            }

            // Needs both a user and a relation. The location screen receives the shown user's sole.
            v == findViewCached<TextView>(R.id.tv_path) -> {
                user ?: return
                val relation = relation ?: return
                when (relation.status) {
                    AppConstants.levelCodeTwo -> {
                        val venues = Intent(this, FriendLocationActivity::class.java)
                        venues.putExtra(AppConstants.keySole, user!!.sole)
                        ActivityNavigator.startActivityWithTransition(
                            this, FriendLocationActivity::class.java, venues
                        )
                    }

                    AppConstants.levelCodeFour -> {
                        toast(R.string.friend_deleted_you)
                    }

                    else -> {}
                }
            }

            v == findViewCached<TextView>(R.id.tv_delete) -> {
                val title = getString(R.string.delete_friend_title, user!!.userName)
                val leftText = getString(R.string.cancel)
                val rightText = getString(R.string.delete)

                // The delete work runs only from the dialog's confirm action. Cancelling leaves
                // everything unchanged.
                DialogUtils.createMessageDialog(
                    this, title, null, leftText, rightText
                ) {
                    relation?.let { relation ->
                        when (relation.status) {
                            // For an accepted friend, the local relation is marked level three and
                            // saved. The friend is sent level four, this account's messages in the
                            // conversation are deleted, and the conversation's last message is
                            // cleared. Listeners are then notified and the screen closes.
                            AppConstants.levelCodeTwo -> {
                                relation.status = AppConstants.levelCodeThree
                                relation.updateTimeMills = System.currentTimeMillis()
                                relationBoxLazy.put(relation)
                                sendRelationBroadcast(
                                    relation,
                                    AppConstants.levelCodeFour
                                )
                                val chatMessageBox =
                                    ObjectBox.boxStore.boxFor(ChatMessage::class.java)

                                // Derived the same way as in openChatRoom, so the messages and
                                // conversation removed here are the ones the chat screen used.
                                val topHashSole = DeviceIdGenerator.hashSortedPair(
                                    relation.senderSole, relation.receiverSole
                                )

                                // find returns every matching message and remove deletes them in
                                // one call. An empty result removes nothing.
                                chatMessageBox.remove(chatMessageBox.query().apply {
                                    equal(ChatMessage_.conversationSole, topHashSole)
                                    equal(ChatMessage_.ownerSole, currentAccount().sole)
                                }.build().find())

                                val conversationRelBox =
                                    ObjectBox.boxStore.boxFor(Conversation::class.java)
                                // The conversation row is kept and only its lastMessage is
                                // blanked. A missing conversation is skipped.
                                conversationRelBox.query().apply {
                                    equal(Conversation_.ownerSole, currentAccount().sole)
                                    equal(
                                        Conversation_.sole, topHashSole
                                    )
                                }.build().findFirst()?.apply {
                                    lastMessage = ""
                                    conversationRelBox.put(this)
                                }

                                sendBroadcast(Intent(AppConstants.broadcastFriendChange))
                                ActivityNavigator.finishActivity(this)
                            }

                            // At level four the local relation is removed entirely. The status
                            // change after removal only shapes the level-six payload sent to the
                            // friend and is never stored locally.
                            AppConstants.levelCodeFour -> {
                                relationBoxLazy.remove(relation)
                                relation.status = AppConstants.levelCodeSix
                                relation.updateTimeMills = System.currentTimeMillis()
                                sendRelationBroadcast(
                                    relation,
                                    AppConstants.levelCodeSix
                                )
                                sendBroadcast(Intent(AppConstants.broadcastFriendChange))
                                ActivityNavigator.finishActivity(this)
                            }

                            else -> {}
                        }
                    }

                }.show()
            }

            v == findViewCached<TextView>(R.id.tv_chat) -> {
                createConversationAndBroadcast()
                openChatRoom()
            }

            else -> {}
        }
    }

    /**
     * Queues a relation update for the shown user. An existing Broadcast of the relation type from
     * this account to that user is reused, otherwise a new one is created. The relation argument
     * serves only as a template for the copy.
     */
    private fun sendRelationBroadcast(relation: FriendRelation, status: Int) {
        user?.let { relationFriend ->
            val broadcastBox = ObjectBox.boxStore.boxFor(Broadcast::class.java)
            val query = broadcastBox.query().apply {
                equal(Broadcast_.ownersSole, currentAccount().sole)
                equal(Broadcast_.toSole, relationFriend.sole)
                equal(
                    Broadcast_.type, AppConstants.conversationCodeTwo.toLong()
                )
            }.build()

            // An id of 0 marks an ObjectBox object as new when it is put. Ownership and direction
            // are rewritten so that the friend owns the payload and the current account is its
            // sender.
            val friendRel = relation.copy(
                id = 0L,
                owners = relationFriend.sole,
                senderSole = currentAccount().sole,
                receiverSole = relationFriend.sole,
                status = status,
                updateTimeMills = System.currentTimeMillis()
            )

            // When a matching record exists, only its data is replaced and its id is kept. A newer
            // update therefore overwrites the pending payload instead of adding another record.
            val broadcast = query.findFirst() ?: Broadcast(
                ownersSole = currentAccount().sole,
                toSole = relationFriend.sole,
                type = AppConstants.conversationCodeTwo,
                data = JSON.toJSONString(friendRel)
            )
            // Assigned again so that both the reused record and the new record carry this call's
            // payload.
            broadcast.data = JSON.toJSONString(friendRel)
            broadcastBox.put(broadcast)
        }
    }

    private fun currentAccount(): Account = accountLazy
    /**
     * Entries are never removed, so each id always returns the first view found for it.
     */
    private var viewCache = mutableMapOf<Int, View>()
    /**
     * The cast is unchecked. Asking for a type that does not match the cached view fails with
     * ClassCastException where the result is used.
     */
    fun <T : View> findViewCached(id: Int): T {
        return viewCache.getOrPut(id) { findViewById(id) } as T
    }

}
