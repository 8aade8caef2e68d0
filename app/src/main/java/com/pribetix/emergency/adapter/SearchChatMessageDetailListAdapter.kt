/*
 * Shows the messages that matched a chat search. Each row has the sender's avatar and name, the
 * message text with the search keyword highlighted, and a formatted send time. The sender is
 * parsed from the JSON string stored on each message, not looked up in a user list, and rows have
 * no click handling.
 */
package com.pribetix.emergency.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.device.HighlightUtils
import com.pribetix.emergency.utils.extension.formatChatTime

class SearchChatMessageDetailListAdapter(val keyword: String) : BaseRecyclerAdapter<ChatMessage, SearchChatMessageDetailListAdapter.ViewHolder>(R.layout.item_chat_list_search_detail) {


    override fun convert(helper: ViewHolder, item: ChatMessage) {
        // senderUser holds a User as JSON; its headImage picks a local avatar resource through
        // HeadImageMapper, shown cropped to a circle.
        val user = JSON.parseObject(item.senderUser, User::class.java)
        Glide.with(mContext).load(HeadImageMapper.getHeadResId(user.headImage)).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.ivHead)
        helper.tvName.text = user.userName

        // The keyword fixed at construction is marked in a single fixed color inside the content,
        // so every row highlights the same term.
        helper.tvContent.text = HighlightUtils.Highlighter.highlight(item.content, keyword, Color.parseColor("#26C569"))
        // The millisecond timestamp is turned into display text by the formatChatTime extension.
        helper.tvDate.text = item.createTimeMills.formatChatTime()
    }


    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val ivHead: ImageView = itemView.findViewById(R.id.iv_head)
        val line: View = itemView.findViewById(R.id.line)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    }


}
