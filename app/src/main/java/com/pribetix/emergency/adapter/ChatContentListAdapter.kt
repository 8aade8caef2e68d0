/*
 * Shows a chat conversation in a RecyclerView through a multi-type adapter: the init block maps
 * each view type to a layout, and convert fills every recycled holder. Group notices (members
 * added, members removed, this account removed, and a fixed hint) are built as styled text and
 * return early. Every other item parses its sender from JSON, loads a round avatar, then shows
 * exactly one of five content views chosen by the message type. Taps are not handled here but
 * passed to the ChatContentListAdapterListener given by the owner, and a rebind with payloads only
 * refreshes the unread marker of voice messages.
 */
package com.pribetix.emergency.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.User
import com.pribetix.emergency.model.AddMember
import com.pribetix.emergency.model.BeDelete
import com.pribetix.emergency.model.ChatLocation
import com.pribetix.emergency.model.RemoveMember
import com.pribetix.emergency.model.SendFile
import com.pribetix.emergency.utils.SpanUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.extension.formatChatTime
import com.pribetix.emergency.utils.extension.formatFileSize
import com.pribetix.emergency.widget.emoji.EmojiUtils

import luyao.util.ktx.ext.dp2px
import luyao.util.ktx.ext.sp.getSpValue

class ChatContentListAdapter(var list: MutableList<ChatMessage>, val listener: ChatContentListAdapterListener) : BaseMultiItemQuickAdapter<ChatMessage, BaseViewHolder>(list) {
    
    /** The adapter's context under the name this adapter uses (BRVAH 2.x's mContext). */
    private val mContext: Context get() = context

    /**
     * Callbacks for taps inside rows; the adapter only reports which message, account sole or view
     * was touched and leaves playback, navigation and requests to the implementer.
     */
    interface ChatContentListAdapterListener {
        fun onChatContentListAdapterVoiceItemClick(iv: ImageView, chat: ChatMessage, position: Int)
        fun onChatContentListAdapterHeadClick(sole: String)
        fun onChatContentListAdapterImageItemClick(chat: ChatMessage)
        fun onChatContentListAdapterLocationItemClick(chat: ChatMessage)
        fun onChatContentListAdapterFileItemClick(chat: ChatMessage)
        fun onChatContentListAdapterSendAddFriendInvitation(sole: String)
    }
    
    /**
     * The view type each ChatMessage reports picks the layout; the four notice types share one
     * layout and are told apart only inside convert.
     */
    init {
        addItemType(AppConstants.noneCode, R.layout.recycle_chat_none_message)
        addItemType(AppConstants.scanCodeOne, R.layout.recycler_chat_message)
        addItemType(AppConstants.scanCodeTwo, R.layout.recycler_chat_notification)
        addItemType(AppConstants.scanCodeThree, R.layout.recycler_chat_notification)
        addItemType(AppConstants.scanCodeFour, R.layout.recycler_chat_notification)
        addItemType(AppConstants.scanCodeFive, R.layout.recycler_chat_notification)
    }
    
    // Scales the image view so that its longer side is 140dp, keeping the picture's aspect ratio
    private fun setImage(path: String, view: ImageView) {
        // With inJustDecodeBounds set, decodeFile reads only the picture's size into options, so
        // no bitmap memory is used just to size the view.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val params = view.layoutParams
        when {
            options.outWidth > options.outHeight -> {
                val w = mContext.dp2px(140f)
                // For a landscape picture the width is fixed at 140dp and the height follows the
                // ratio, e.g. 400x200 pixels gives 140dp wide by 70dp high.
                val h = w * (options.outHeight.toDouble() / options.outWidth)
                params.width = w
                params.height = h.toInt()
            }
            options.outWidth < options.outHeight -> {
                val h = mContext.dp2px(140f)
                val w = h * (options.outWidth.toDouble() / options.outHeight)
                params.width = w.toInt()
                params.height = h
            }
            else -> {
                // Square pictures, and any case where both reported sides are equal, get a
                // 140x140dp box.
                params.width = mContext.dp2px(140f)
                params.height = mContext.dp2px(140f)
            }
        }
        view.layoutParams = params
        // Glide loads the file only after the layout params are set, so the picture fills the box
        // sized above.
        Glide.with(mContext).load(path).into(view)
    }
    
    override fun convert(helper: BaseViewHolder, item: ChatMessage) {
        // The time header is shown only when more than three minutes passed since the previous message
        if (helper.adapterPosition == 0 || (item.updateTimeMills - data[helper.adapterPosition - 1].updateTimeMills) > 3 * 60 * 1000) {
            helper.setText(R.id.tv_record_time, formatChatTime(item.updateTimeMills))
            helper.setGone(R.id.ll_record, false)
        } else {
            helper.setGone(R.id.ll_record, true)
        }
        
        
        if(helper.itemViewType == AppConstants.scanCodeTwo) {
            // Notice content is a JSON AddMember; members is one display string split on the
            // separator character, while membersSole is checked separately for the current
            // account.
            val addMember = JSON.parseObject(item.content, AddMember::class.java)
            // The current account's sole comes from shared preferences and decides which of the
            // three wordings is used.
            val account = mContext.getSpValue(AppConstants.prefAccountSole, "")
            val members = addMember.members.split("、")
            
            val span = SpanUtils()
            
            // Three wordings: this account invited others, this account was invited, or a third
            // party invited others. In each, the color call follows every name segment so names
            // are highlighted while joining text keeps the default color.
            if (addMember.senderSole == account){
                span.append(mContext.getString(R.string.you))
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
                span.append("\r")
                span.append(mContext.getString(R.string.invite_members))
                span.append("\r")
                for ((index, member) in members.withIndex()) {
                    // The separator is put back only between names, so one name yields no
                    // separator and three names yield two.
                    if (index != 0) span.append("、")
                    span.append(member)
                    span.setForegroundColor(Color.parseColor("#2F7ADC"))
                }
            }else if(addMember.membersSole.contains(account)){
                span.append(addMember.senderName)
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
                span.append("\r")
                span.append(mContext.getString(R.string.invite_members))
                span.append("\r")
                span.append(mContext.getString(R.string.you))
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
            }else{
                span.append(addMember.senderName)
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
                span.append("\r")
                span.append(mContext.getString(R.string.invite_members))
                span.append("\r")
                for ((index, member) in members.withIndex()) {
                    if (index != 0) span.append("、")
                    span.append(member)
                    span.setForegroundColor(Color.parseColor("#2F7ADC"))
                }
            }
            span.append("\r")
            span.append(mContext.getString(R.string.join_a_group_chat))
            helper.setText(R.id.tv_hint, span.create())
            // Returning here keeps the sender, avatar and content binding below from running on
            // notice rows.
            return
        }
        
        if(helper.itemViewType == AppConstants.scanCodeThree) {
            // Same three-way choice as the add notice, but with RemoveMember content and removal
            // wording.
            val removeMember = JSON.parseObject(item.content, RemoveMember::class.java)
            val account = mContext.getSpValue(AppConstants.prefAccountSole, "")
            val members = removeMember.members.split("、")
            
            val span = SpanUtils()
            
            if (removeMember.senderSole == account){
                span.append(mContext.getString(R.string.you))
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
                // The joining text is inlined here, while the other two branches use the
                // want_to_remove string.
                span.append("\r" + "将" + "\r")
                for ((index, member) in members.withIndex()) {
                    if (index != 0) span.append("、")
                    span.append(member)
                    span.setForegroundColor(Color.parseColor("#2F7ADC"))
                }
            }else if(removeMember.membersSole.contains(account)){
                span.append(removeMember.senderName)
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
                span.append("\r")
                span.append(mContext.getString(R.string.want_to_remove))
                span.append("\r")
                span.append(mContext.getString(R.string.you))
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
            }else{
                span.append(removeMember.senderName)
                span.setForegroundColor(Color.parseColor("#2F7ADC"))
                span.append("\r")
                span.append(mContext.getString(R.string.want_to_remove))
                span.append("\r")
                for ((index, member) in members.withIndex()) {
                    if (index != 0) span.append("、")
                    span.append(member)
                    span.setForegroundColor(Color.parseColor("#2F7ADC"))
                }
            }
            span.append("\r")
            span.append(mContext.getString(R.string.from_the_group))
            helper.setText(R.id.tv_hint, span.create())
            return
        }
    
        if(helper.itemViewType == AppConstants.scanCodeFour) {
            val span = SpanUtils()
            span.append(mContext.getString(R.string.you_have_been_removed))
            span.append("\r\r")
            span.append(mContext.getString(R.string.send_an_add_friend_request))
            span.setForegroundColor(Color.parseColor("#D53F3F"))
            // The BeDelete JSON is parsed only when the red request link is tapped, not on every
            // bind.
            span.setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val removeMember = JSON.parseObject(item.content, BeDelete::class.java)
                    listener.onChatContentListAdapterSendAddFriendInvitation(removeMember.fromSole)
                }
            })
            helper.setText(R.id.tv_hint, span.create())
            // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan; without
            // it the link text would not respond.
            helper.getView<TextView>(R.id.tv_hint).movementMethod = LinkMovementMethod.getInstance()
            return
        }
        if(helper.itemViewType == AppConstants.scanCodeFive) {
            helper.setText(R.id.tv_hint, mContext.getString(R.string.you_hint))
            return
        }

        
        // senderUser is stored as a JSON string and parsed on every bind to get the avatar key and
        // user name.
        val user = JSON.parseObject(item.senderUser, User::class.java)
        
        helper.getView<ImageView>(R.id.iv_receiver_header).setOnClickListener {
            // Avatar taps are forwarded only for scanCodeOne rows; on other types the listener is
            // set but does nothing.
            if(helper.itemViewType == AppConstants.scanCodeOne) listener.onChatContentListAdapterHeadClick(item.senderSole)
            
        }
        // HeadImageMapper turns the user's headImage value into a drawable resource, which Glide
        // crops to a circle.
        Glide.with(mContext).load(HeadImageMapper.getHeadResId(user.headImage))
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(helper.getView<ImageView>(R.id.iv_receiver_header))
        
        when (item.type) {
            // Each branch sets the visibility of all five content views, because a recycled holder
            // may still show the view left by a different message type.
            AppConstants.selectCodeOneAlt -> {
                helper.setText(R.id.tv_chat_text, EmojiUtils.getEmojiText(mContext, item.content, 0.7f, 0))
                helper.setGone(R.id.ll_chat_text, false)
                helper.setGone(R.id.iv_chat_image, true)
                helper.setGone(R.id.iv_chat_file, true)
                helper.setGone(R.id.ll_location, true)
                helper.setGone(R.id.ll_voice, true)
            }
            AppConstants.selectCodeTwoAlt -> {
                helper.setGone(R.id.ll_chat_text, true)
                helper.setGone(R.id.iv_chat_image, true)
                helper.setGone(R.id.iv_chat_file, true)
                helper.setGone(R.id.ll_location, false)
                helper.setGone(R.id.ll_voice, true)
                val location = JSON.parseObject(item.content,ChatLocation::class.java)
                // Coordinates are shown as latitude over longitude with fixed N and E suffixes.
                helper.setText(R.id.tv_location, "${location.lat}N\n${location.lng}E")
                helper.getView<LinearLayout>(R.id.ll_location).setOnClickListener {
                    listener.onChatContentListAdapterLocationItemClick(item)
                }
            }
            AppConstants.selectCodeThree -> {
                helper.setGone(R.id.ll_chat_text, true)
                helper.setGone(R.id.iv_chat_image, false)
                helper.setGone(R.id.iv_chat_file, true)
                helper.setGone(R.id.ll_location, true)
                helper.setGone(R.id.ll_voice, true)
                val iv = helper.getView<ImageView>(R.id.iv_chat_image)
                val path = item.filePath
                // setImage reads the local file at filePath to size the view before loading it.
                setImage(path,iv)
                helper.getView<ImageView>(R.id.iv_chat_image).setOnClickListener {
                    listener.onChatContentListAdapterImageItemClick(item)
                }
            }
            AppConstants.selectCodeFour -> {
                helper.setGone(R.id.ll_chat_text, true)
                helper.setGone(R.id.iv_chat_image, true)
                helper.setGone(R.id.iv_chat_file, true)
                helper.setGone(R.id.ll_location, true)
                helper.setGone(R.id.ll_voice, false)
    
                val voice = JSON.parseObject(item.content, SendFile::class.java)
                // The voice bubble grows with the recording length, capped at 200dp
                val width = when ((voice.size / 10).toInt()) {
                    0 -> mContext.dp2px(68f)
                    1, 2, 3, 4, 5 -> mContext.dp2px(((voice.size / 10).toInt()).toFloat() * 23 + 68f)
                    else -> mContext.dp2px(200f)
                }
                val p = helper.getView<ConstraintLayout>(R.id.cl_voice)
                p.layoutParams.width = width
                if(helper.itemViewType == AppConstants.scanCodeOne) {
                    // setGone with isRead hides the new-message marker once the voice message is
                    // read; the same update runs in the payload path of onBindViewHolder.
                    helper.setGone(R.id.new_msg_tip, item.isRead)
                }
                helper.setText(R.id.tv_voice_time, "${voice.size}\"")
                // scanCodeOne rows use the receive play icon, any other type the send icon.
                helper.setImageResource(R.id.iv_voice, if (helper.itemViewType == AppConstants.scanCodeOne) {
                    R.drawable.comm_ic_play_rcv_n
                } else {
                    R.drawable.comm_ic_play_send_n
                })
                p.setOnClickListener {
                    // The play icon view and the current adapterPosition are passed so the
                    // listener can animate that icon and find the row again.
                    listener.onChatContentListAdapterVoiceItemClick( helper.getView<ImageView>(R.id.iv_voice), item,helper.adapterPosition)
                }
            }
            AppConstants.selectCodeFive -> {
                helper.setGone(R.id.ll_chat_text, true)
                helper.setGone(R.id.iv_chat_image, true)
                helper.setGone(R.id.iv_chat_file, false)
                helper.setGone(R.id.ll_location, true)
                helper.setGone(R.id.ll_voice, true)
    
                val file = JSON.parseObject(item.content, SendFile::class.java)
                helper.setText(R.id.tv_file_name, file.name)
                
                // formatFileSize turns the size from the SendFile JSON into readable text for the
                // file bubble.
                helper.setText(R.id.tv_file_size, formatFileSize(file.size))
                helper.getView<ConstraintLayout>(R.id.iv_chat_file).setOnClickListener {
                    listener.onChatContentListAdapterFileItemClick(item)
                }
            }
        }

        
        // The sender name is set only on scanCodeOne rows.
        if(helper.itemViewType == AppConstants.scanCodeOne) helper.setText(R.id.tv_receiver_name, user.userName)
    }
    
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payloads the full bind runs through convert; with payloads only the unread
        // marker is refreshed, so a read-state change does not reload the avatar or image.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else if(holder.itemViewType != AppConstants.scanCodeTwo && holder.itemViewType != AppConstants.scanCodeThree){
            val item = getItem(position)
            // getItem may give null for a stale position, and only voice messages carry the
            // marker, so other items are left as they are.
            if (item != null && item.type == AppConstants.selectCodeFour){
                if (holder.itemViewType == AppConstants.scanCodeOne){
                    holder.setGone(R.id.new_msg_tip, item.isRead)
                }
            }
        }
    }
}
