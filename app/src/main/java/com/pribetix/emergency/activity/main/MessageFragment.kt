/*
 * Builds the messages tab. refresh reads the broadcast room's unread count and do-not-disturb flag
 * from preferences, finds that room's newest stored message, then loads the account's
 * conversations, hides some, sorts them and hands them to ConversationListAdapter. Its convert
 * fills each row from the conversation's JSON members and JSON last message. A receiver registered
 * in onStart and removed in onStop reruns refresh on the conversation and message broadcasts.
 * onStart also refreshes itself, so changes made while stopped still show. Taps open the broadcast
 * room, a group or personal room chosen by type, or the search screen.
 */
package com.pribetix.emergency.activity.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.chat.BroadCastGroupChatRoomActivity
import com.pribetix.emergency.activity.chat.GroupChatRoomActivity
import com.pribetix.emergency.activity.chat.PersonalChatRoomActivity
import com.pribetix.emergency.activity.search.SearchChatMessageActivity
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ChatMessage_
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.extension.formatChatTime
import com.pribetix.emergency.utils.extension.getStatusBarHeight
import com.pribetix.emergency.utils.extension.registerReceiverCompat
import kotlinx.android.synthetic.main.fragment_message.*
import luyao.util.ktx.ext.sp.getSpValue

/**
 * 消息: tab 0 of the main page. The LAN broadcast room comes first (its unread count is the
 * prefBroadcastGroupUnRead preference), then the account's own personal and group conversations,
 * pinned ones first, then the newest. The list follows the intents the service and the rooms send.
 * The search box opens the chat-message search for the typed key.
 */
class MessageFragment : BaseFragment(), View.OnClickListener {

    private var listener: ConversationCountListener? = null
    private lateinit var adapter: ConversationListAdapter
    /**
     * Tracks registration so that onStop unregisters only a receiver onStart registered;
     * unregisterReceiver throws IllegalArgumentException for one that isn't registered.
     */
    private var receiverRegistered = false

    /**
     * The boxes open on first use in refresh or a row bind, so ObjectBox.boxStore must be ready
     * before the fragment first starts.
     */
    private val conversationBox by lazy { ObjectBox.boxStore.boxFor(Conversation::class.java) }
    private val chatMessageBox by lazy { ObjectBox.boxStore.boxFor(ChatMessage::class.java) }
    private val userBox by lazy { ObjectBox.boxStore.boxFor(User::class.java) }
    /**
     * Read from preferences on every access; refresh reads it once per run.
     */
    private val ownerSole: String
        get() = requireContext().getSpValue(AppConstants.prefAccountSole, "")

    private val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast can land after the view is gone, and refresh touches view-bound widgets,
            // so it is skipped without a view.
            if (view != null) refresh()
        }
    }

    fun setListener(listener: ConversationCountListener) {
        this.listener = listener
    }

    override fun getLayoutId(): Int = R.layout.fragment_message

    override fun initViews() {
        super.initViews()
        // Sizes the placeholder to the status bar, so the content starts below it.
        status_bar_view.layoutParams.height = getStatusBarHeight(requireContext())
        adapter = ConversationListAdapter()
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // A tap passes the conversation at that position to openConversation, which picks the
        // room.
        adapter.setOnItemClickListener { _, _, position -> openConversation(adapter.getItem(position)) }
        cl_broadcast.setOnClickListener(this)
        fl_search.setOnClickListener(this)
        ed_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Returning true only for the search action consumes it; other editor actions keep
            // their default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart can run many times; the flag keeps it to one registration per start and stop
        // cycle.
        if (!receiverRegistered) {
            val filter = IntentFilter()
            filter.addAction(AppConstants.broadcastPersonalConversationChange)
            filter.addAction(AppConstants.broadcastPersonalConversationChangeCopy)
            filter.addAction(AppConstants.broadcastPersonalNewMessage)
            filter.addAction(AppConstants.broadcastPersonalNewMessageCopy)
            filter.addAction(AppConstants.broadcastGroupNewMessage)
            filter.addAction(AppConstants.broadcastGroupSettingChange)
            requireContext().registerReceiverCompat(changeReceiver, filter)
            receiverRegistered = true
        }
        // Broadcasts sent while stopped are missed, so each start reloads everything.
        refresh()
    }

    override fun onStop() {
        super.onStop()
        // The flag is cleared in any case, so the next onStart registers again.
        if (receiverRegistered) requireContext().unregisterReceiver(changeReceiver)
        receiverRegistered = false
    }

    override fun onClick(v: View) {
        when (v) {
            cl_broadcast -> startActivity(Intent(requireContext(), BroadCastGroupChatRoomActivity::class.java))
            fl_search -> search()
        }
    }

    private fun search() {
        val key = ed_search.text.toString().trim()
        // Blank or whitespace-only input opens nothing.
        if (key.isEmpty()) return
        val intent = Intent(requireContext(), SearchChatMessageActivity::class.java)
        intent.putExtra(AppConstants.keySearchKey, key)
        startActivity(intent)
    }

    private fun openConversation(item: Conversation) {
        // Type selectCodeTwo opens the group room; any other type opens the personal room. Both
        // get the conversation's sole.
        val room = if (item.type == AppConstants.selectCodeTwo) GroupChatRoomActivity::class.java
        else PersonalChatRoomActivity::class.java
        val intent = Intent(requireContext(), room)
        intent.putExtra(AppConstants.keyConversationSole, item.sole)
        startActivity(intent)
    }

    /** Reloads the broadcast row and the conversation list. */
    fun refresh() {
        // Read once, so every query in this pass uses the same owner.
        val sole = ownerSole
        // The broadcast room: conversation sole "0", unread count and do-not-disturb from preferences.
        val unRead: Int = requireContext().getSpValue(AppConstants.prefBroadcastGroupUnRead, 0)
        fl_broadcast_count.visibility = if (unRead > 0) View.VISIBLE else View.GONE
        // The count is capped for display: 7 shows "7" and 120 shows "99+".
        tv_broadcast_count.text = if (unRead > 99) "99+" else unRead.toString()
        iv_broadcast_mute.visibility =
            if (requireContext().getSpValue(AppConstants.prefBroadcastGroupNotReminder, false)) View.VISIBLE else View.GONE
        // Takes the newest by createTimeMills of the owner's messages in that room. With none, the
        // preview text and date are left blank.
        val last = chatMessageBox.query().equal(ChatMessage_.conversationSole, "0")
            .equal(ChatMessage_.ownerSole, sole).build().find().maxByOrNull { it.createTimeMills }
        tv_broadcast_content.text = last?.let { preview(it) } ?: ""
        tv_broadcast_date.text = last?.createTimeMills?.formatChatTime() ?: ""

        // A group the account left has no last message any more (GroupSettingActivity clears it): it is not listed.
        val list = conversationBox.query().equal(Conversation_.ownerSole, sole).build().find()
            .filter { it.status == AppConstants.loginCodeZero || it.lastMessage.isNotEmpty() }
            .sortedWith(compareByDescending<Conversation> { it.isTop }
                .thenByDescending { if (it.isTop) it.topTimeMills else 0L }
                .thenByDescending { it.updateTimeMills })
        // Sort keys: pinned before unpinned, then later topTimeMills among pinned rows. Unpinned
        // rows all tie on 0 there, so they fall through to updateTimeMills. Example: pinned A (top
        // 5), pinned B (top 9) and unpinned C (update 20) list as B, A, C.
        adapter.setList(list)
    }

    /** Last-message text: text as it is, other kinds by a short tag. */
    private fun preview(message: ChatMessage): CharSequence = when (message.type) {
        // Text messages show their content; any type not listed here falls to the generic notice
        // string.
        AppConstants.selectCodeOneAlt -> message.content
        AppConstants.selectCodeTwoAlt -> getString(R.string.chat_preview_location)
        AppConstants.selectCodeThree -> getString(R.string.chat_preview_image)
        AppConstants.selectCodeFour -> getString(R.string.chat_preview_voice)
        AppConstants.selectCodeFive -> getString(R.string.chat_preview_file)
        AppConstants.selectCodeTen -> getString(R.string.you_hint)
        else -> getString(R.string.chat_preview_notice)
    }

    /**
     * Inner, so convert can call the fragment's preview, getString and userBox.
     */
    private inner class ConversationListAdapter :
        BaseRecyclerAdapter<Conversation, BaseViewHolder>(R.layout.item_conversation) {

        override fun convert(holder: BaseViewHolder, item: Conversation) {
            // Members are stored as a JSON array of User, and a null parse result becomes an empty
            // list.
            val members = JSON.parseArray(item.members, User::class.java) ?: emptyList<User>()
            val head = holder.getView<ImageView>(R.id.iv_head)
            // Groups show the logo. An unnamed group gets chat_group_name_suffix filled with the
            // member names joined by "、", for example "A、B" for members A and B.
            if (item.type == AppConstants.selectCodeTwo) {
                Glide.with(mContext).load(R.mipmap.logo).into(head)
                holder.setText(R.id.tv_name, item.name.ifEmpty {
                    getString(R.string.chat_group_name_suffix, members.joinToString("、") { it.userName })
                })
            } else {
                // The friend as stored now (name, avatar), else as the conversation remembers them.
                val other = members.firstOrNull { it.sole != item.ownerSole }
                // Prefers the stored User with that sole and falls back to the snapshot in
                // members. With no other member, friend is null, so 0 goes to HeadImageMapper and
                // the name is blank.
                val friend = other?.let { userBox.query().equal(User_.sole, it.sole).build().findFirst() } ?: other
                Glide.with(mContext).load(HeadImageMapper.getHeadResId(friend?.headImage ?: 0))
                    .apply(RequestOptions.bitmapTransform(CircleCrop())).into(head)
                holder.setText(R.id.tv_name, friend?.userName ?: "")
            }
            // An empty lastMessage gives no preview; otherwise it is parsed as a ChatMessage.
            val last = if (item.lastMessage.isEmpty()) null
            else JSON.parseObject(item.lastMessage, ChatMessage::class.java)
            holder.setText(R.id.tv_content, last?.let { preview(it) } ?: "")
            // The date is left blank unless updateTimeMills is positive.
            holder.setText(R.id.tv_date, if (item.updateTimeMills > 0) item.updateTimeMills.formatChatTime() else "")
            // The badge hides at zero or below and shows "99+" above 99, as in the broadcast row.
            holder.setGone(R.id.fl_count, item.unRead <= 0)
            holder.setText(R.id.tv_count, if (item.unRead > 99) "99+" else item.unRead.toString())
            holder.setGone(R.id.iv_mute, !item.notReminder)
            // Both cases set the color, because a recycled holder would otherwise keep the last
            // row's tint.
            holder.itemView.setBackgroundColor(if (item.isTop) Color.parseColor("#F2F2F6") else Color.WHITE)
        }
    }
}
