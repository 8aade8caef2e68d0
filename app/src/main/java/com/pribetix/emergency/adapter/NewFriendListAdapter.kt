/*
 * Shows friend-relation records as rows with the sender's avatar, name, introduction and an accept
 * button, and reports taps through the listener. A record carries no sender details, so both
 * convert and the holder's click handler look the sender up in userList by matching sole to
 * senderSole; userList must be filled before rows bind. A tap on the accept button goes to the
 * agree callback with its position, and a tap elsewhere on the row goes to the user callback only
 * when the sender is found.
 */
package com.pribetix.emergency.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.extension.setBackgroundColorWithPadding
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding

class NewFriendListAdapter(context: Context, val listener: onNewFriendListAdapterListener) : BaseRecyclerAdapter<FriendRelation, NewFriendListAdapter.ViewHolder>(R.layout.item_add_friends) {

    /**
     * Source for each record's sender. It starts empty, so until it is assigned no row shows a
     * name or avatar and taps outside the button do nothing.
     */
    var userList: List<User> = emptyList()

    override fun convert(helper: ViewHolder, item: FriendRelation) {
        // Only these two status codes get the green accept button; any other status shows the grey
        // already-added text on a transparent background.
        if (item.status == AppConstants.levelCodeOne || item.status == AppConstants.levelCodeSeven) {
            helper.tvAccept.setBackgroundResourceWithPadding(R.drawable.bg_green)
            helper.tvAccept.text = ResourceUtils.getString(R.string.accept)
            helper.tvAccept.setTextColor(Color.WHITE)
        } else {
            helper.tvAccept.setBackgroundColorWithPadding(Color.TRANSPARENT)
            helper.tvAccept.text = ResourceUtils.getString(R.string.already_added)
            helper.tvAccept.setTextColor(Color.parseColor("#ABABAB"))
        }
        helper.tvIntroduce.text = item.introduce
        // The first user whose sole equals the record's senderSole is used; if none matches,
        // avatar, divider and name are not set for this row.
        val user = userList.find { it.sole == item.senderSole }
        user?.let {
            Glide.with(context).load(HeadImageMapper.getHeadResId(it.headImage)).apply(RequestOptions.bitmapTransform(com.bumptech.glide.load.resource.bitmap.CircleCrop())).into(helper.ivHead)
            // Only the first row hides its divider.
            helper.line.visibility = if (helper.adapterPosition == 0) View.GONE else View.VISIBLE
            helper.tvName.text = it.userName
        }
    }


    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val ivHead: ImageView = itemView.findViewById(R.id.iv_head)
        val tvAccept: TextView = itemView.findViewById(R.id.tv_accept)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvIntroduce: TextView = itemView.findViewById(R.id.tv_introduce)
        val line: View = itemView.findViewById(R.id.line)

        override fun onClick(v: View) {
            // The item is read at tap time; getItemOrNull returns null for a position that no
            // longer exists, so the tap is ignored.
            val item = getItemOrNull(adapterPosition)
            item?.let {
                // The row and the accept button share this handler, so the clicked view tells them
                // apart.
                if (v == tvAccept) {
                    listener.onNewFriendListAdapterItemAGreeClick(item, adapterPosition)
                } else {
                    val user = userList.find { user -> user.sole == item.senderSole }
                    user?.let {
                        listener.onNewFriendListAdapterUserItemClick(user)
                    }
                }
            }

        }

        /**
         * Both the row and the accept button route their clicks to onClick.
         */
        init {
            itemView.setOnClickListener(this)
            tvAccept.setOnClickListener(this)
        }
    }


    interface onNewFriendListAdapterListener {
        fun onNewFriendListAdapterUserItemClick(item: User)
        fun onNewFriendListAdapterItemAGreeClick(item: FriendRelation, position: Int)
    }
}
