/*
 * Lists conversations that matched a chat search, each with a title, an avatar and a count line,
 * and passes the tapped Conversation to the listener. The conversation type decides how a row is
 * drawn. Group rows get the app logo and either their own name or a title built from the members
 * JSON. One-to-one rows find the member who is not the owner and prefer that user's record in
 * userList over the copy stored in the conversation. The count line is set for every type.
 */
package com.pribetix.emergency.adapter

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
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper

class SearchChatMessageListAdapter(val userList: List<User>, val listener: onSearchChatMessageListAdapterListener) :
        BaseRecyclerAdapter<Conversation, SearchChatMessageListAdapter.ViewHolder>(R.layout.item_chat_list_search) {


    override fun convert(helper: ViewHolder, item: Conversation) {
        // Only the last row hides its divider; with 3 items, position 2 has none.
        helper.line.visibility = if (helper.adapterPosition == itemCount - 1) View.GONE else View.VISIBLE
        // Types other than the two handled here leave avatar and title as they were.
        if (item.type == AppConstants.selectCodeTwo) {
            Glide.with(mContext).load(R.mipmap.logo).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.ivHead)
            // An unnamed group is titled after its members
            helper.tvName.text = if (item.name.isEmpty()) {
                // members is a JSON array of User. For members A, B and C the names are joined
                // with the separator into A、B、C, and then the fixed suffix is appended.
                val members = JSON.parseArray(item.members, User::class.java)
                val sb = StringBuilder()
                for (i in members) {
                    if (sb.isNotEmpty()) {
                        sb.append("、")
                    }
                    sb.append(i.userName)
                }
                "${sb}的群聊"
            } else {
                item.name
            }
        } else if (item.type == AppConstants.selectCodeOne) {
            // The members JSON is parsed again here to find the chat partner.
            val members = JSON.parseArray(item.members, User::class.java)
            // The chat partner is the first member who is not the owner
            val otherUser = members.firstOrNull {
                it.sole != item.ownerSole
            }
            otherUser?.let { user ->
                val findUser = userList.firstOrNull {
                    it.sole == user.sole
                }
                findUser?.let {
                    Glide.with(mContext).load(HeadImageMapper.getHeadResId(it.headImage)).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.ivHead)
                    helper.tvName.text = it.userName
                } ?: run {
                    Glide.with(mContext).load(HeadImageMapper.getHeadResId(user.headImage)).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.ivHead)
                    helper.tvName.text = user.userName
                }
            } ?: run {
                // With no member other than the owner, the title is cleared and no avatar is
                // loaded.
                helper.tvName.text = ""
            }

        }

        // unRead is the sole argument to the chat_search_msg_count format string.
        helper.tvCount.text = ResourceUtils.getFormattedString(R.string.chat_search_msg_count,item.unRead)

    }


    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val ivHead: ImageView = itemView.findViewById(R.id.iv_head)
        val line: View = itemView.findViewById(R.id.line)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvCount: TextView = itemView.findViewById(R.id.tv_count)

        override fun onClick(v: View) {
            // The conversation is taken from the holder's current adapter position when the tap
            // happens.
            val item = getItem(adapterPosition)
            item?.let {
                listener.onSearchChatMessageListAdapterItemClick(item)
            }

        }

        init {
            itemView.setOnClickListener(this)
        }

    }


    interface onSearchChatMessageListAdapterListener {
        fun onSearchChatMessageListAdapterItemClick(item: Conversation)
    }
}
