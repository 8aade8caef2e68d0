/*
 * Lets the user pick people from their friend list and, depending on the select type in the
 * launching intent, either hands the chosen soles or users back to the caller, creates a group
 * conversation, opens a personal chat, or starts a video invitation. initViews reads the intent
 * extras and the current account and fills friendList with the account itself first, then every
 * user linked to it by a friend relation. initData then builds the adapter, applies the locked and
 * activatable sole lists, and enables the action button. Typing in the search box filters
 * friendList by name. The action button is the only way into the result paths, and all of them
 * read the adapter's selectData.
 */
package com.pribetix.emergency.activity.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.video.PersonalVideoActivity
import com.pribetix.emergency.adapter.SelectFriendAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.VideoInvitationMessage
import com.pribetix.emergency.service.ChatMessageStore
import com.pribetix.emergency.model.AddMember
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import io.objectbox.kotlin.boxFor
import java.util.ArrayList
import luyao.util.ktx.ext.md5
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast

class SelectFriendActivity : ToolbarActivity(), SelectFriendAdapter.onSelectFriendAdapterListener, TextWatcher,
    View.OnClickListener {

    /**
     * Created in initData. Every handler reads its selectData and lockData, so none of them may
     * run before initData.
     */
    private lateinit var adapter: SelectFriendAdapter
    /**
     * Chooses which branch onClick takes and which toolbar title and action text are shown.
     */
    private lateinit var selectType: String
    private lateinit var account: Account
    /**
     * Comma-separated soles from keySelectedList. Matching users become adapter.lockData, and an
     * empty string means no user is locked.
     */
    private var lockSoles = ""

    /**
     * list待选
     */
    private var activateSoles = ""

    /**
     * The full candidate list. Search filtering always starts from it, and showActivateOptions may
     * narrow it in place.
     */
    private val friendList = ArrayList<User>()

    /**
     * The account sole preference, read once with an empty default. generateId returns this value.
     */
    private val idPrefix by lazy {
        getSpValue(AppConstants.prefAccountSole, "")
    }

    /**
     * Only selectFriendTypeCreateText is handled, and any other type does nothing. Exactly one
     * selected user opens a personal chat. Any other count builds and stores a new group
     * conversation.
     */
    private fun saveAndBroadcastConversation(type: String) {
        val receiverSole: String
        val ownerSole: String
        val codeThree: Int
        val conversationSole: String
        when (type) {
            AppConstants.selectFriendTypeCreateText -> {
                if (adapter.selectData.size != 1) {
                    val userList = ArrayList<User>()
                    userList.addAll(adapter.lockData)
                    userList.addAll(adapter.selectData)
                    // The conversation key is the stored id followed by the current millis, then
                    // MD5-hashed, so repeated group creations get different keys.
                    conversationSole = generateId() + System.currentTimeMillis()
                    val hashSorted = conversationSole.md5(charset("UTF-8"))
                    // The members JSON lists locked users first, followed by the newly selected
                    // ones.
                    val content = JSON.toJSONString(userList)
                    codeThree = AppConstants.selectCodeTwo
                    receiverSole = generateId()
                    ownerSole = generateId()
                    val conversation = Conversation(
                        sole = hashSorted,
                        ownerSole = ownerSole,
                        adminSole = receiverSole,
                        members = content,
                        type = codeThree,
                        updateTimeMills = System.currentTimeMillis()
                    )

                    // Records who added whom. The selected names are joined with "、", so picks
                    // named A and B give "A、B".
                    val addMember = AddMember(
                        account.sole,
                        account.userName,
                        adapter.selectData.joinToString("、") { it.userName }
                    )
                    val now = System.currentTimeMillis()
                    val chatMessage = ChatMessage(
                        type = AppConstants.selectCodeSix,
                        content = JSON.toJSONString(addMember),
                        conversationSole = conversation.sole,
                        senderSole = generateId(),
                        createTimeMills = now,
                        updateTimeMills = now,
                        ownerSole = generateId()
                    )
                    // Stores the system message's JSON as the conversation's latest message before
                    // the conversation is saved.
                    conversation.lastMessage = JSON.toJSONString(chatMessage)

                    // The message and the conversation are written before any broadcast is built.
                    val messageBox = ObjectBox.boxStore.boxFor<ChatMessage>()
                    messageBox.put(chatMessage)
                    val conversationBox = ObjectBox.boxStore.boxFor<Conversation>()
                    conversationBox.put(conversation)
                    // 发送至adapter.selectData中的每个人
                    val broadcastBox = ObjectBox.boxStore.boxFor<Broadcast>()
                    // ownerSole is overwritten for each recipient before serialising, so each
                    // Broadcast carries a copy owned by that recipient. Only selectData users get
                    // a broadcast, not locked members. After the loop the in-memory object keeps
                    // the last recipient's sole, while the stored row keeps the value it had at
                    // put.
                    adapter.selectData.forEach {
                        conversation.ownerSole = it.sole
                        val broadCast = Broadcast(
                            ownersSole = generateId(),
                            toSole = it.sole,
                            type = AppConstants.conversationCodeFour,
                            data = JSON.toJSONString(conversation)
                        )
                        broadcastBox.put(broadCast)
                    }

                    val chatIntent = Intent(this, GroupChatRoomActivity::class.java)
                    chatIntent.putExtra(AppConstants.keyConversationSole, conversation.sole)
                    // Opens the group room with the hashed key. finish removes this picker from
                    // the back stack.
                    ActivityNavigator.startActivityWithTransition(this, GroupChatRoomActivity::class.java, chatIntent)
                    finish()
                } else {
                    // Nothing is stored for a single pick. The room key comes from
                    // DeviceIdGenerator.hashSortedPair of the own id and the friend's sole.
                    val chatIntent = Intent(this, PersonalChatRoomActivity::class.java)
                    chatIntent.putExtra(
                        AppConstants.keyConversationSole,
                        DeviceIdGenerator.hashSortedPair(generateId(), adapter.selectData[0].sole)
                    )
                    ActivityNavigator.startActivityWithTransition(this, PersonalChatRoomActivity::class.java, chatIntent)
                    finish()
                }
            }
        }
    }

    private fun updateActionState() {
        val layoutSave = findViewById<FrameLayout>(R.id.fl_action)
        // The action button is enabled only while at least one user is selected. This runs at the
        // end of initData and after each adapter selection callback.
        layoutSave.isEnabled = adapter.selectData.isNotEmpty()
    }

    /**
     * initData passes friendList itself as data, so matches are copied into a separate list before
     * friendList is cleared. Clearing first would empty data too. Order follows data, and the self
     * entry survives only if its sole is listed. An empty activateSoles keeps the whole list.
     */
    private fun showActivateOptions(data: List<User>) {
        if (activateSoles.isNotEmpty()) {
            val soles = activateSoles.split(",")

            val list = ArrayList<User>()
            data.forEach {
                if (soles.contains(it.sole)) {
                    list.add(it)
                }
            }
            friendList.clear()
            friendList.addAll(list)
        }
        adapter.setNewData(friendList)
    }

    /**
     * adapter.lockData is assigned only when lockSoles is non-empty. Otherwise the adapter keeps
     * its own value.
     */
    private fun showLockedOptions(data: List<User>) {
        val lockList = ArrayList<User>()
        if (lockSoles.isNotEmpty()) {
            val soles = lockSoles.split(",")

            val list = ArrayList<User>()
            data.forEach {
                if (soles.contains(it.sole)) {
                    list.add(it)
                }
            }
            lockList.addAll(list)
            adapter.lockData = lockList
        }
    }

    /**
     * Matching is a case-sensitive substring test on userName over friendList. For example, "An"
     * keeps "Anna" but not "anna". Clearing the text restores the whole list.
     */
    override fun afterTextChanged(s: Editable) {
        if (s.isEmpty()) {
            adapter.setNewData(friendList)
        } else {
            val list = ArrayList<User>()
            friendList.forEach {
                if (it.userName.contains(s.toString())) {
                    list.add(it)
                }
            }
            adapter.setNewData(list)
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.fl_action -> {
                when (selectType) {
                    AppConstants.selectFriendTypeRemove -> {
                        // Selected soles are joined with commas, so soles a and b give "a,b",
                        // returned under keySole.
                        val sb = StringBuilder()
                        adapter.selectData.forEach {
                            if (sb.isNotEmpty()) {
                                sb.append(",")
                            }
                            sb.append(it.sole)
                        }
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra(AppConstants.keySole, sb.toString())
                        )
                        ActivityNavigator.finishActivity(this)
                    }
                    AppConstants.selectFriendTypeCreateText -> {
                        saveAndBroadcastConversation(AppConstants.selectFriendTypeCreateText)
                    }
                    AppConstants.selectFriendTypeAdd -> {
                        // The selected users are returned as a JSON array under keyUserList.
                        val result = JSON.toJSONString(adapter.selectData)
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra(AppConstants.keyUserList, result)
                        )
                        ActivityNavigator.finishActivity(this)
                    }
                    else -> {
                        // This fallback branch covers any other select type. More than eight picks
                        // shows a toast and stays on this screen.
                        if (adapter.selectData.size > 8) {
                            toast(ResourceUtils.getString(R.string.emergency_less_people))
                            return
                        }
                        // Exactly one pick opens the personal video screen; two to eight only
                        // play the transition.
                        if (adapter.selectData.size == 1) {
                            val user = adapter.selectData[0]
                            // The pending invitation's id is the MD5 of the account sole plus the
                            // current millis. Its member string is "ownSole,friendSole".
                            ChatMessageStore.setPendingMessage(VideoInvitationMessage("${account.sole}${System.currentTimeMillis()}".md5(charset("UTF-8")),
                                account.sole, account.sole, "${account.sole},${user.sole}", AppConstants.friendCodeZero))
                            val intent = Intent(activityContext, PersonalVideoActivity::class.java)
                            intent.putExtra(AppConstants.keyId, user.id)
                            intent.putExtra(AppConstants.keyVideoRole, AppConstants.modeCodeOne)
                            // activityContext!! throws if the context is null.
                            ContextCompat.startActivity(activityContext!!, intent, null)
                        }
                        overridePendingTransition(R.anim.slide_from_right_sub, R.anim.slide_to_left_sub)
                    }
                }
            }
        }
    }

    /**
     * Called by the adapter when the selection changes, to keep the action button in step.
     */
    override fun onSelectFriendAdapterSelect() {
        updateActionState()
    }

    override fun bindListeners() {
        super.bindListeners()
        findViewById<EditText>(R.id.ed_search).addTextChangedListener(this)
        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(this)
    }

    override fun initViews() {
        super.initViews()
        // All three extras are required. !! throws if the launcher leaves any of them out.
        selectType = intent.getStringExtra(AppConstants.keySelectType)!!
        lockSoles = intent.getStringExtra(AppConstants.keySelectedList)!!
        activateSoles = intent.getStringExtra(AppConstants.keySelectList)!!
        // The account is looked up by the id stored in preferences, with -1L as the default.
        account = ObjectBox.boxStore.boxFor<Account>()
            .get(getSpValue(AppConstants.prefAccountId, -1L))

        val userBox = ObjectBox.boxStore.boxFor<User>()
        val user = userBox.all

        val friendRelationBox = ObjectBox.boxStore.boxFor<FriendRelation>()
        // Finds the relations that match the owner and status conditions built below.
        val relation = friendRelationBox
            .query()
            .equal(FriendRelation_.owners, account.sole)
            .equal(FriendRelation_.status, AppConstants.levelCodeTwo.toLong())
            .or()
            .equal(FriendRelation_.status, AppConstants.levelCodeFour.toLong())
            .build()
            .find()

        // Each relation yields the sole on the side that is not the current account.
        val friendSole = relation.map {
            if (it.senderSole == account.sole) {
                it.receiverSole
            } else {
                it.senderSole
            }
        }

        // Keeps users in the order they come from userBox, not in relation order.
        val list = user.filter {
            friendSole.contains(it.sole)
        }
        // The current account is added first as a User built from its own fields, so it is offered
        // as a choice too.
        val myself = User(
            userName = account.userName,
            headImage = account.headImage,
            sole = account.sole
        )
        friendList.add(myself)
        friendList.addAll(list)
    }

    override fun initData() {
        super.initData()
        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false)
        adapter = SelectFriendAdapter(mutableListOf(), this)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        // Locks are applied before activation narrows friendList. Both steps read the same list.
        showLockedOptions(friendList)
        showActivateOptions(friendList)
        adapter.notifyDataSetChanged()
        updateActionState()
    }


    /**
     * Undoes bindListeners, so the same two views are detached.
     */
    override fun unbindListeners() {
        super.unbindListeners()
        findViewById<EditText>(R.id.ed_search).removeTextChangedListener(this)
        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(null)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_friend
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * The remove type shows the remove label, and every other type shows the confirm label.
     */
    override fun getActionTextId(): Int =
        if (selectType == AppConstants.selectFriendTypeRemove) {
            R.string.emergency_remove
        } else {
            R.string.emergency_sure
        }
    override fun getTitleId(): Int =
        if (selectType == AppConstants.selectFriendTypeRemove) {
            R.string.emergency_remove_member
        } else if (selectType == AppConstants.selectFriendTypeAdd) {
            R.string.emergency_select_friend
        } else if (selectType == AppConstants.selectFriendTypeCreateText) {
            R.string.emergency_start_group_chat
        } else {
            R.string.emergency_select
        }

    override fun getContentBackground(): Int =
        Color.parseColor("#F9F8FD")

    override fun getToolbarTitleId(): Int {
        return 0
    }

    /**
     * Returns the same cached preference value on every call. Every id produced here is therefore
     * the stored account sole, not a fresh value.
     */
    private fun generateId(): String {
        return idPrefix
    }
}
