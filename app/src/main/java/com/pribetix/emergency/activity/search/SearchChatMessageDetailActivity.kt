/*
 * Lists every text message in one conversation that contains the search key, with the
 * conversation's name in the title. The conversation sole, the key and an optional display name
 * arrive as intent extras. initViews runs the same filters as the per-conversation count in
 * SearchChatMessageActivity. initData hands the results and the key to
 * SearchChatMessageDetailListAdapter.
 */
package com.pribetix.emergency.activity.search

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.SearchChatMessageDetailListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_search_chat_message.*
import luyao.util.ktx.ext.sp.getSpValue

class SearchChatMessageDetailActivity : ToolbarActivity() {

    private lateinit var adapter: SearchChatMessageDetailListAdapter
    private lateinit var chatMessageList: List<ChatMessage>
    private var conversationTitle = ""
    private var conversationSole = ""
    private var searchKey = ""
    /**
     * Read from preferences on first access, so that only messages stored for the current account
     * match.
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
        return conversationTitle
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun initViews() {
        super.initViews()
        val targetName = intent.getStringExtra(AppConstants.keySearchChatMessageTargetName)
        // The sole and the key are required extras; if either is missing, the !! throws. The name
        // may be absent, in which case the title stays empty.
        conversationSole = intent.getStringExtra(AppConstants.keyConversationSole)!!
        searchKey = intent.getStringExtra(AppConstants.keySearchKey)!!
        if (targetName != null) {
            conversationTitle = ResourceUtils.getFormattedString(R.string.search_chat_detail_title, targetName)
        }
        val messageBox = ObjectBox.boxStore.boxFor(ChatMessage::class.java)
        // Because the conditions are the same, this returns as many rows as the count shown for
        // this conversation on the previous screen, as long as the data has not changed.
        chatMessageList = messageBox.query()
                .equal(ChatMessage_.conversationSole, conversationSole)
                .equal(ChatMessage_.ownerSole, ownerSole)
                .equal(ChatMessage_.type, AppConstants.selectCodeOneAlt.toLong())
                .contains(ChatMessage_.content, searchKey)
                .build().find()
    }

    override fun initData() {
        super.initData()
        // The adapter gets the key itself, separately from the message list set below.
        adapter = SearchChatMessageDetailListAdapter(searchKey)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        adapter.setNewData(chatMessageList.toMutableList())
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }
}
