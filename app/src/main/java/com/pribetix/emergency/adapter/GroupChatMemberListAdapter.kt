/*
 * Binds group members to item_member cells as circular avatars with names. When isAdmin is true,
 * the last position is drawn as an add-member icon with no name instead of its User's data. The
 * same last-position test is repeated in the click handler. That makes a tap on that cell call the
 * add callback, while a tap on any other cell passes its User to the item callback. Both the
 * drawing and the click routing rely on itemCount being the current size of the list.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.device.HeadImageMapper

class GroupChatMemberListAdapter(val isAdmin: Boolean, val listener: onGroupChatMemberListAdapterListener) :
    BaseRecyclerAdapter<User, GroupChatMemberListAdapter.ViewHolder>(R.layout.item_member) {

    override fun convert(helper: ViewHolder, item: User) {

        if (isAdmin) {
            // For admins the last item is the add-member button
            if (helper.adapterPosition == itemCount - 1) {
                helper.ivHead.setImageResource(R.mipmap.icon_add_member)
                // The name is cleared because a recycled holder could still carry a member's name
                // from an earlier bind.
                helper.tvName.text = ""
            } else {
                Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage))
                    .apply(bitmapTransform(CircleCrop())).into(helper.ivHead)
                helper.tvName.text = item.userName
            }
        } else {
            // Without admin rights, every position, including the last, is drawn as a normal
            // member.
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage))
                .apply(bitmapTransform(CircleCrop())).into(helper.ivHead)
            helper.tvName.text = item.userName
        }
    }

    interface onGroupChatMemberListAdapterListener {
        fun onGroupChatMemberListAdapterItemClick(item: User)
        fun onGroupChatMemberListAdapterAddClick()
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val tvName: TextView = itemView.findViewById(R.id.textView26)
        val ivHead: ImageView = itemView.findViewById(R.id.imageView11)

        override fun onClick(v: View) {
            // This mirrors the test in convert, so the cell that shows the add icon is the one
            // that triggers the add callback.
            if (isAdmin && adapterPosition == itemCount - 1) {
                this@GroupChatMemberListAdapter.listener.onGroupChatMemberListAdapterAddClick()
            } else {
                // Because of the null check below, the item callback is called only with a
                // non-null User.
                val item: User? = this@GroupChatMemberListAdapter.getItem(adapterPosition)
                if (item != null) {
                    this@GroupChatMemberListAdapter.listener.onGroupChatMemberListAdapterItemClick(
                        item
                    )
                }
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }
}
