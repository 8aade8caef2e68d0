/*
 * Runs the settings screen for one group chat. It loads the signed-in account's Conversation row
 * for the sole passed in the intent, then shows the group's name, member grid and pin and
 * do-not-disturb toggles, and lets the group's admin add or remove members. Each change follows
 * the same path: change the cached conversation, put it into ObjectBox, queue one Broadcast row
 * for each other member with toSole set to that member, and send an Android broadcast carrying the
 * conversation sole. Member picks and renames come back through onActivityResult, keyed by the
 * request codes that the click handlers start them with. Quitting marks the row with a status
 * code, deletes this owner's messages for the group, and closes the chat room and this screen.
 */
package com.pribetix.emergency.activity.chat

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.GroupChatMemberListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.model.AddMember
import com.pribetix.emergency.model.RemoveMember
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ActivityStack
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.dialog.DialogUtils
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.sp.getSpValue

/**
 * 群聊设置
 */
class GroupSettingActivity : ToolbarActivity(),
    GroupChatMemberListAdapter.onGroupChatMemberListAdapterListener, View.OnClickListener {
    /**
     * Assigned in initData. The add-member click and the delete-member click both read its data,
     * so they rely on initData having run first.
     */
    private lateinit var memberAdapter: GroupChatMemberListAdapter
    /**
     * Built on the first quit tap and reused afterwards, so later taps show the same dialog
     * instead of creating another one.
     */
    private var confirmDialog: Dialog? = null

    /**
     * Sole of the group conversation, read from the launching intent in initViews; it stays empty
     * until then.
     */
    private var conversationSole: String = ""
    /**
     * The signed-in owner's row for this group, or null when no row matches. Every handler works
     * on this one cached instance and puts it back into conversationBox after changing it.
     */
    private var conversation: Conversation? = null

    private val conversationBox by lazy {
        ObjectBox.boxStore.boxFor(Conversation::class.java)
    }

    /**
     * Outgoing queue of Broadcast rows. Each row names the sender in ownersSole and exactly one
     * recipient in toSole.
     */
    private val broadcastBox by lazy {
        ObjectBox.boxStore.boxFor(Broadcast::class.java)
    }

    //从本地存储读取当前账号的sole
    private val currentSole: String by lazy {
        // Falls back to an empty string when no account sole has been stored.
        getSpValue(AppConstants.prefAccountSole, "")
    }

    private val account: Account by lazy {
        // The stored account id selects the Account row, defaulting to -1 when the id is absent.
        // This account's sole is the owner used to look up the conversation and to decide
        // admin-only views.
        val accountId: Long = getSpValue(AppConstants.prefAccountId, -1L)
        ObjectBox.boxStore.boxFor(Account::class.java).get(accountId)
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_group_setting
    }

    override fun getTitleId(): Int {
        return R.string.group_setting
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }


    /**
     * Tapping a member tile does nothing on this screen.
     */
    override fun onGroupChatMemberListAdapterItemClick(item: User) {
    }

    /**
     * Opens the friend picker in add mode. It passes every sole currently in the grid as a
     * comma-joined keySelectedList and an empty keySelectList; the remove flow in onClick fills
     * these two keys the other way round. The result comes back to onActivityResult under
     * requestCode10007.
     */
    override fun onGroupChatMemberListAdapterAddClick() {
        //跳转到好友选择页面
        val intent = Intent(activityContext, SelectFriendActivity::class.java)
        intent.putExtra(AppConstants.keySelectType, AppConstants.selectFriendTypeAdd)
        //参与者不需要预先选中
        intent.putExtra(AppConstants.keySelectList, "")
        // Joins soles with commas, adding the separator before every item but the first; grid
        // soles a, b, c give "a,b,c".
        val builder = StringBuilder()
        val data = memberAdapter.data
        for (item in data) {
            if (builder.isNotEmpty()) {
                builder.append(",")
            }
            builder.append(item.sole)
        }
        intent.putExtra(AppConstants.keySelectedList, builder.toString())
        ActivityNavigator.startActivityForResult(
            this,
            SelectFriendActivity::class.java,
            intent,
            AppConstants.requestCode10007
        )
    }

    /**
     * Must run before initData, which dereferences conversation with !!. The extra is
     * force-unwrapped, so launching without keyConversationSole throws.
     */
    override fun initViews() {
        super.initViews()
        val intent = intent
        conversationSole = intent.getStringExtra(AppConstants.keyConversationSole)!!
        // Matches on both ownerSole and sole because conversation rows are kept per owner; the
        // broadcasts below set ownerSole to each recipient. findFirst leaves conversation null
        // when nothing matches.
        conversation = conversationBox.query().equal(Conversation_.ownerSole, account.sole)
            .equal(Conversation_.sole, conversationSole)
            .build()
            .findFirst()

    }

    /**
     * Sets up a five-column grid and gives the adapter a flag that is true when the current sole
     * equals adminSole. The list comes from the conversation's JSON members field. For the admin
     * only, it ends with a User(0L, "add") entry that acts as the add tile.
     */
    override fun initData() {
        super.initData()
        // Runs before the list is filled; delete-member visibility depends only on conversation
        // and account, not on the adapter.
        updateDeleteMemberVisibility()
        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            GridLayoutManager(activityContext, 5, GridLayoutManager.VERTICAL, false)
        memberAdapter = GroupChatMemberListAdapter(conversation!!.adminSole == currentSole, this)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = memberAdapter

        val list = mutableListOf<User>()
        val copy = conversation
        if (copy != null) {
            findViewById<TextView>(R.id.tv_group_name).text = copy.name
            // members holds a JSON array of User. Three members give three tiles, and the admin
            // sees a fourth tile for adding.
            val users = JSON.parseArray(copy.members, User::class.java)
            list.addAll(users)
            if (conversation!!.adminSole == currentSole) {
                //群主 添加一个“add”按钮
                list.add(User(0L, "add"))
            }
            refreshSwitchIcons(copy)
        }
        memberAdapter.setNewData(list)
    }

    /**
     * Every view registered here is cleared again in unbindListeners. onClick tells the views
     * apart by comparing the clicked view with the same lookups, so any new view needs a branch
     * there and a matching null here.
     */
    override fun bindListeners() {
        super.bindListeners()
        findViewById<ConstraintLayout>(R.id.cl_group_name).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_top).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_not_disturb).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_quit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_delete_member).setOnClickListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        findViewById<ConstraintLayout>(R.id.cl_group_name).setOnClickListener(null)
        findViewById<ImageView>(R.id.iv_top).setOnClickListener(null)
        findViewById<ImageView>(R.id.iv_not_disturb).setOnClickListener(null)
        findViewById<TextView>(R.id.tv_quit).setOnClickListener(null)
        findViewById<TextView>(R.id.tv_delete_member).setOnClickListener(null)
    }


    /**
     * Shows the divider and the delete-member entry only when the account's sole equals adminSole.
     * A null conversation compares unequal, so both stay hidden.
     */
    private fun updateDeleteMemberVisibility() {
        if (conversation?.adminSole == account.sole) {
            findViewById<View>(R.id.line).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_delete_member).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.line).visibility = View.GONE
            findViewById<TextView>(R.id.tv_delete_member).visibility = View.GONE
        }
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    /**
     * The OK action runs its steps in order. First it queues the exit broadcast from a copy taken
     * before the status changes, so recipients get the previous status and last message. It then
     * marks this owner's row with groupCodeTwo and an empty lastMessage, deletes the owner's
     * messages, and closes GroupChatRoomActivity and this screen. Nothing happens on OK when
     * conversation is null.
     */
    private fun showQuitDialog() {
        if (confirmDialog == null) {
            confirmDialog = DialogUtils.createMessageDialog(
                this,
                ResourceUtils.getString(R.string.quit_group_warning),
                cancelText = ResourceUtils.getString(R.string.cancel),
                okText = ResourceUtils.getString(R.string.quit),
                onOkAction = {
                    //1.通知群成员 用户退出群聊
                    val copy = conversation
                    if (copy != null) {
                        broadcastExitGroup(copy)

                        //2.自己直接更新会话状态
                        copy.status = AppConstants.groupCodeTwo
                        copy.updateTimeMills = System.currentTimeMillis()
                        copy.lastMessage = ""//清空最后一条消息
                        conversationBox.put(copy)
                        broadcastConversationSole(copy.sole)

                        //3.删除聊天记录
                        ObjectBox.boxStore.boxFor(ChatMessage::class.java).run {
                            // Only this owner's messages are removed, matched on both conversation
                            // sole and ownerSole.
                            val messages = query().equal(
                                ChatMessage_.conversationSole,
                                copy.sole
                            ).equal(ChatMessage_.ownerSole, currentSole).build().find()
                            remove(messages)
                        }

                        //4.关闭聊天页面和当前页面
                        ActivityStack.finishActivitiesByName(listOf("GroupChatRoomActivity"))
                        ActivityNavigator.finishActivity(this@GroupSettingActivity)
                    }
                }
            )
        }
        confirmDialog?.show()
    }

    /**
     * Draws both toggles from the stored isTop and notReminder flags. It is called after loading
     * and after each toggle, so the icons match what was saved.
     */
    private fun refreshSwitchIcons(copy: Conversation) {
        if (copy.isTop) {
            findViewById<ImageView>(R.id.iv_top).setImageResource(R.drawable.toggle_on)
        } else {
            findViewById<ImageView>(R.id.iv_top).setImageResource(R.drawable.toggle_off)
        }
        if (copy.notReminder) {
            findViewById<ImageView>(R.id.iv_not_disturb).setImageResource(R.drawable.toggle_on)
        } else {
            findViewById<ImageView>(R.id.iv_not_disturb).setImageResource(R.drawable.toggle_off)
        }
    }

    /**
     * Sends an app-wide broadcast carrying the conversation sole. Every caller sends it after the
     * conversation has been put, so listeners read the saved state.
     */
    private fun broadcastConversationSole(sole: String) {
        //发送会话变化的广播
        val intent = Intent(AppConstants.broadcastPersonalConversationChangeCopy)
        intent.putExtra(AppConstants.keyConversationSole, sole)
        sendBroadcast(intent)
    }

    /**
     * 通知群成员 用户退出群聊
     */
    private fun broadcastExitGroup(copy: Conversation) {
        // The per-recipient changes below are made on the result of copy(), not on the caller's
        // conversation object.
        val bridge = copy.copy()
        val list = JSON.parseArray(bridge.members, User::class.java)
        //从成员中删除用户自己
        val map = list.filter { user -> user.sole != currentSole }
        bridge.members = JSON.toJSONString(map)
        //更新时间戳
        bridge.updateTimeMills = System.currentTimeMillis()
        // The same bridge is reused for every recipient, but it is serialized inside the loop.
        // That way each Broadcast carries its own recipient as ownerSole.
        map.forEach {
            bridge.ownerSole = it.sole
            val broadcast = Broadcast(
                data = JSON.toJSONString(bridge),
                type = AppConstants.conversationCodeFour,
                ownersSole = currentSole,
                toSole = it.sole
            )
            broadcastBox.put(broadcast)
        }
    }

    /**
     * Sends one Broadcast to every member except the current account, each with that member as
     * ownerSole in the JSON. The local broadcastBox shadows the field but opens a box for the same
     * Broadcast class.
     */
    private fun broadcastConversationToMembers(copy: Conversation) {
        val bridge = copy.copy()
        val broadcastBox = ObjectBox.boxStore.boxFor(Broadcast::class.java)
        val map = JSON.parseArray(bridge.members, User::class.java)
        map.forEach {
            if (it.sole == currentSole) return@forEach
            bridge.ownerSole = it.sole
            broadcastBox.put(Broadcast(
                data = JSON.toJSONString(bridge),
                type = AppConstants.conversationCodeFour,
                ownersSole = currentSole,
                toSole = it.sole
            ))
        }

    }

    /**
     * Records a member-removal notice. Names and soles of the removed users are joined with "、",
     * so users A/a1 and B/b2 give "A、B" and "a1、b2". These go into a RemoveMember JSON inside a
     * ChatMessage of type selectCodeSeven, whose create and update times are the same instant. The
     * message becomes lastMessage, and the conversation put here is what saves the shortened
     * member list.
     */
    private fun broadcastRemoveMembers(
        conversation: Conversation,
        origin: MutableList<User>,
        selected: List<User>
    ) {
        "sendRemoveMessage".logd()
        val stringBuilder = StringBuilder()
        val builder = StringBuilder()
        for (user in selected) {
            // A single check on stringBuilder drives the separator for both builders, so both
            // strings gain "、" at the same points.
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append("、")
                builder.append("、")
            }
            stringBuilder.append(user.userName)
            builder.append(user.sole)
        }
        val currentTimeMillis = System.currentTimeMillis()
        val createTimeMills1 = currentTimeMillis
        val createTimeMills = currentTimeMillis
        val message = JSON.toJSONString(
            RemoveMember(
                account.sole,
                account.userName,
                stringBuilder.toString(),
                builder.toString()
            ))
        val chatMessage = ChatMessage(
            type = AppConstants.selectCodeSeven,
            content = message,
            conversationSole = conversation.sole,
            createTimeMills = createTimeMills,
            updateTimeMills = createTimeMills1,
            ownerSole = currentSole,
            senderSole = currentSole
        )
        conversation.lastMessage = JSON.toJSONString(chatMessage)
        conversation.updateTimeMills = System.currentTimeMillis()
        conversationBox.put(conversation)

        // Stored before the loop below rewrites ownerSole on the same object, so the saved row
        // keeps the current account as owner. The later changes only reach the serialized
        // broadcasts.
        ObjectBox.boxStore.boxFor(ChatMessage::class.java).put(chatMessage)

        // origin still contains the removed users, so they also receive the notice; only the
        // current account is skipped.
        origin.forEach {
            if (it.sole == currentSole) return@forEach
            chatMessage.ownerSole = it.sole
            val broadcastTo1Each = Broadcast(
                data = JSON.toJSONString(chatMessage),
                type = AppConstants.mediaCodeEight,
                ownersSole = currentSole,
                toSole = it.sole
            )
            broadcastBox.put(broadcastTo1Each)
        }
    }

    /**
     * Queues one mediaCodeSeven Broadcast per sole in the comma-joined list, with only the
     * conversation sole as data. For example, "b,c" produces two rows addressed to b and c.
     */
    private fun broadcastExile(conversation: Conversation, sole: String) {
        //发送广播 将被移除的人员踢出群聊
        "sendExileBroadcast".logd()

        val array = sole.split(",")
        array.forEach {
            //插入广播
            val broadcastTo1Each = Broadcast(
                type = AppConstants.mediaCodeSeven,
                data = conversation.sole,
                ownersSole = currentSole,
                toSole = it
            )
            broadcastBox.put(broadcastTo1Each)
        }
    }

    /**
     * Mirrors broadcastRemoveMembers, but with an AddMember payload and type selectCodeSix. origin
     * is the merged member list, so newly added users receive the notice along with existing
     * members, except the current account.
     */
    private fun broadcastAddMembers(
        conversation: Conversation,
        newMembers: List<User>,
        origin: MutableList<User>
    ) {
        val newMember = StringBuilder()
        val newMemberString = StringBuilder()
        newMembers.forEach {
            if (newMember.isNotEmpty()) {
                newMember.append("、")
                newMemberString.append("、")
            }
            newMember.append(it.userName)
            newMemberString.append(it.sole)
        }
        val currentTimeMillis = System.currentTimeMillis()
        val createTimeMills1 = currentTimeMillis
        val createTimeMills = currentTimeMillis
        val message = JSON.toJSONString(
            AddMember(
                account.sole,
                account.userName,
                newMember.toString(),
                newMemberString.toString()
            ))
        val chatMessage = ChatMessage(
            type = AppConstants.selectCodeSix,
            content = message,
            conversationSole = conversation.sole,
            createTimeMills = createTimeMills,
            updateTimeMills = createTimeMills1,
            ownerSole = currentSole,
            senderSole = currentSole
        )
        // This put is what saves the merged member list set by the add branch of onActivityResult.
        conversation.lastMessage = JSON.toJSONString(chatMessage)
        conversation.updateTimeMills = System.currentTimeMillis()
        conversationBox.put(conversation)

        ObjectBox.boxStore.boxFor(ChatMessage::class.java).put(chatMessage)

        origin.forEach {
            if (it.sole == currentSole) return@forEach
            chatMessage.ownerSole = it.sole
            val broadcastTo1Each = Broadcast(
                data = JSON.toJSONString(chatMessage),
                type = AppConstants.mediaCodeEight,
                ownersSole = currentSole,
                toSole = it.sole
            )
            broadcastBox.put(broadcastTo1Each)
        }
    }

    /**
     * Does nothing when no data Intent returns or the result is not RESULT_OK. Each branch changes
     * the cached conversation, saves it and sends it to members before calling
     * broadcastConversationSole.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == AppConstants.requestCode10005) {
                    //如果是修改群名
                    val stringExtra =
                        it.getStringExtra(AppConstants.keyGroupName)!!
                    // The name extra is force-unwrapped, so a missing keyGroupName throws.
                    findViewById<TextView>(R.id.tv_group_name).text = stringExtra
                    val copy = conversation
                    if (copy != null) {
                        copy.name = stringExtra
                        copy.updateTimeMills = System.currentTimeMillis()
                        conversationBox.put(copy)
                        broadcastConversationToMembers(copy)
                        broadcastConversationSole(copy.sole)
                    }
                } else if (requestCode == AppConstants.requestCode10007) {
                    //如果是增加成员
                    val userList = JSON.parseArray(
                        it.getStringExtra(AppConstants.keyUserList),
                        User::class.java
                    )
                    //更新本地成员列表
                    val copy = conversation
                    if (copy != null) {
                        // Picked users are appended after the existing members; members a, b plus
                        // picked c give a, b, c.
                        val origin = JSON.parseArray(copy.members, User::class.java)
                        val newMembers = mutableListOf<User>()
                        newMembers.addAll(origin)
                        newMembers.addAll(userList)
                        val string = JSON.toJSONString(newMembers)
                        copy.members = string
                        copy.updateTimeMills = System.currentTimeMillis()
                        // members is only set on the object here; the put happens inside
                        // broadcastAddMembers.
                        broadcastConversationToMembers(copy)

                        //发送消息
                        broadcastAddMembers(copy, userList, newMembers)

                        //如果当前设备是群主，列表追加添加按钮
                        if (copy.adminSole == account.sole) {
                            //添加一个“add”按钮
                            newMembers.add(User(0L, "add"))
                        }
                        // The add tile is appended only after the members JSON and all broadcasts
                        // are built, so it is never saved as a member and never receives a
                        // Broadcast.
                        memberAdapter.setNewData(newMembers)

                        broadcastConversationSole(copy.sole)
                    }
                } else if (requestCode == AppConstants.requestCode10008) {
                    //如果是移除成员
                    val conversation = conversation
                    if (conversation != null) {
                        // keySole carries the removed soles joined by commas.
                        val sole = it.getStringExtra(AppConstants.keySole)!!
                        val origin =
                            JSON.parseArray(conversation.members, User::class.java)
                        //提取交集 更新群聊列表
                        val newMembers = mutableListOf<User>()
                        // sole holds the removed soles joined by commas.
                        val intersect = origin.filter { !sole.split(",").contains(it.sole) }
                        newMembers.addAll(intersect)
                        val string = JSON.toJSONString(newMembers)
                        conversation.members = string
                        conversation.updateTimeMills = System.currentTimeMillis()
                        // Goes only to the remaining members, because members no longer lists the
                        // removed ones.
                        broadcastConversationToMembers(conversation)

                        //提取差集,选出被移除的用户，发送广播
                        val diff = origin.filter { !newMembers.contains(it) }
                        // Passes origin so the removed users still receive the removal notice; the
                        // conversation is saved inside this call.
                        broadcastRemoveMembers(conversation, origin, diff)

                        //发送广播 将被移除的人员踢出群聊
                        broadcastExile(conversation, sole)
                        broadcastConversationSole(conversation.sole)

                        //如果当前设备是群主，列表追加添加按钮
                        if (conversation.adminSole == account.sole) {
                            //添加一个“add”按钮
                            newMembers.add(User(0L, "add"))
                        }
                        // As in the add branch, the add tile joins the grid only after everything
                        // has been saved and sent.
                        memberAdapter.setNewData(newMembers)

                    }
                }
            }
        }
    }

    /**
     * Matches the clicked view by comparing it with fresh findViewById lookups of each registered
     * view.
     */
    override fun onClick(v: View) {
        when (v) {
            findViewById<ConstraintLayout>(R.id.cl_group_name) -> {
                // Passes the name as currently displayed; the edited name comes back under
                // requestCode10005.
                ActivityNavigator.startActivityForResult(
                    this,
                    ModifyGroupNameActivity::class.java,
                    Intent(activityContext, ModifyGroupNameActivity::class.java).apply {
                        putExtra(
                            AppConstants.keyGroupName,
                            findViewById<TextView>(R.id.tv_group_name).text.toString()
                        )
                    },
                    AppConstants.requestCode10005
                )
            }
            findViewById<ImageView>(R.id.iv_top) -> {
                //更新数据库
                val copy = conversation
                if (copy != null) {
                    // Pinning stamps topTimeMills, while the do-not-disturb toggle below stamps
                    // updateTimeMills.
                    copy.isTop = !copy.isTop
                    copy.topTimeMills = System.currentTimeMillis()
                    conversationBox.put(copy)
                    refreshSwitchIcons(copy)
                    broadcastConversationSole(copy.sole)
                }
            }
            findViewById<ImageView>(R.id.iv_not_disturb) -> {
                //更新数据库
                val copy = conversation
                if (copy != null) {
                    copy.notReminder = !copy.notReminder
                    copy.updateTimeMills = System.currentTimeMillis()
                    conversationBox.put(copy)
                    refreshSwitchIcons(copy)
                    broadcastConversationSole(copy.sole)
                }
            }
            findViewById<TextView>(R.id.tv_quit) -> {
                showQuitDialog()
            }
            findViewById<TextView>(R.id.tv_delete_member) -> {
                //跳转到好友选择页面
                val intent = Intent(activityContext, SelectFriendActivity::class.java)
                //选择类型为移除
                intent.putExtra(
                    AppConstants.keySelectType,
                    AppConstants.selectFriendTypeRemove
                )
                //参与者不需要预先选中
                intent.putExtra(AppConstants.keySelectedList, "")
                val builder = StringBuilder()
                val data = memberAdapter.data
                // The current account is left out, so it cannot pick itself for removal. The
                // picked soles come back in keySole under requestCode10008.
                val map = data.filter { user -> user.sole != account.sole }
                map.forEach {
                    if (builder.isNotEmpty()) {
                        builder.append(",")
                    }
                    builder.append(it.sole)
                }
                intent.putExtra(AppConstants.keySelectList, builder.toString())
                ActivityNavigator.startActivityForResult(
                    this,
                    SelectFriendActivity::class.java,
                    intent,
                    AppConstants.requestCode10008
                )
            }
        }
    }
}
