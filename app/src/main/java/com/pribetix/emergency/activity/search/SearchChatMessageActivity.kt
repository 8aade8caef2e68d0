/*
 * Shows which conversations contain text messages matching a search key passed in the intent, and
 * how many matches each one has. initViews loads all users and the conversations whose status is
 * loginCodeZero. For each conversation it counts the current account's matching messages and keeps
 * those with at least one match. initData hands the result and the user list to
 * SearchChatMessageListAdapter. Tapping a row builds a display name and opens
 * SearchChatMessageDetailActivity with the conversation's sole, that name and the same key.
 */
package com.pribetix.emergency.activity.search

import android.content.Intent
import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.SearchChatMessageListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_search_chat_message.*
import luyao.util.ktx.ext.sp.getSpValue

class SearchChatMessageActivity : ToolbarActivity(), SearchChatMessageListAdapter.onSearchChatMessageListAdapterListener {

    private lateinit var adapter: SearchChatMessageListAdapter
    private lateinit var userList: List<User>
    private lateinit var conversationList: List<Conversation>
    private var searchKey = ""
    /**
     * The account id is read from shared preferences on first access. It limits matches to
     * messages stored for this account.
     */
    private val ownerSole: String by lazy { getSpValue(AppConstants.prefAccountSole, "") }

    override fun getLayoutId(): Int {
        return R.layout.activity_search_chat_message
    }

    override fun getTitleId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getDefaultTitle(): String {
        return searchKey
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun initViews() {
        super.initViews()
        // The caller must put keySearchKey in the intent; if the extra is missing, the !! throws.
        searchKey = intent.getStringExtra(AppConstants.keySearchKey)!!
        val userBox = ObjectBox.boxStore.boxFor(User::class.java)
        userList = userBox.all
        val conversationBox = ObjectBox.boxStore.boxFor(Conversation::class.java)
        conversationList = conversationBox.query()
                .equal(Conversation_.status, AppConstants.loginCodeZero.toLong())
                .build().find()
        val messageBox = ObjectBox.boxStore.boxFor(ChatMessage::class.java)
        // unRead is reused to hold the number of messages matching the search key
        conversationList.forEach {
            // Runs one query per conversation. It matches the same conversation, the same owner,
            // message type selectCodeOneAlt and content containing the key. The count lives only
            // on these in-memory objects; nothing here writes it back to the box.
            val messages = messageBox.query()
                    .equal(ChatMessage_.conversationSole, it.sole)
                    .equal(ChatMessage_.ownerSole, ownerSole)
                    .equal(ChatMessage_.type, AppConstants.selectCodeOneAlt.toLong())
                    .contains(ChatMessage_.content, searchKey)
                    .build().find()
            // The zero branch is needed because unRead arrives holding its stored value. Without
            // it, a conversation with no matches but a non-zero stored count would survive the
            // filter below.
            if (messages.isNotEmpty()) {
                it.unRead = messages.size
            } else {
                it.unRead = 0
            }
        }
        // For match counts of 2, 0 and 5, the list keeps the first and third conversations.
        conversationList = conversationList.filter { it.unRead != 0 }
    }

    override fun initData() {
        super.initData()
        adapter = SearchChatMessageListAdapter(userList, this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        adapter.setNewData(conversationList.toMutableList())
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun onSearchChatMessageListAdapterItemClick(item: Conversation) {
        // An unnamed conversation gets a name built from its members JSON array. The names are
        // joined with "、" (never placed before the first name) and the group suffix is added, so
        // members Li and Wang give "Li、Wang的群聊".
        val targetName = if (item.name.isEmpty()) {
            val users = JSON.parseArray(item.members, User::class.java)
            val userNameBuilder = StringBuilder()
            users.forEach {
                if (userNameBuilder.isNotEmpty()) {
                    userNameBuilder.append("、")
                }
                userNameBuilder.append(it.userName)
            }
            userNameBuilder.toString() + "的群聊"
        } else {
            item.name
        }
        // SearchChatMessageDetailActivity asserts that the sole and the key are present, so both
        // extras must be set.
        val intent = Intent(this, SearchChatMessageDetailActivity::class.java)
        intent.putExtra(AppConstants.keyConversationSole, item.sole)
        intent.putExtra(AppConstants.keySearchChatMessageTargetName, targetName)
        intent.putExtra(AppConstants.keySearchKey, searchKey)
        ActivityNavigator.startActivityWithTransition(this, SearchChatMessageDetailActivity::class.java, intent)
    }
}
