/*
 * Binds User search results into rows that show the user's name with the keyword highlighted and a
 * round avatar, which is grayed out when the user is not online. convert styles each row from the
 * current keyword, and clicks go through the ViewHolder to the listener supplied at construction.
 */
package com.pribetix.emergency.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.device.HighlightUtils
import jp.wasabeef.glide.transformations.GrayscaleTransformation

/**
 * keyword is read on every bind, so after it changes the rows only update once they are rebound.
 */
class SearchFriendListAdapter(val listener: onSearchFriendListAdapterListener, var keyword: String = "") : BaseRecyclerAdapter<User, SearchFriendListAdapter.ViewHolder>(R.layout.item_search_friend) {

    override fun convert(helper: ViewHolder, item: User) {
        // Only the last row hides its divider, so lines appear between rows but not under the
        // final one.
        helper.tv_line.visibility =
                if (helper.adapterPosition == itemCount - 1) View.GONE else View.VISIBLE
        helper.tv_name.text = HighlightUtils.highlight(item.userName, keyword, Color.parseColor("#26C569"))
        // A user counts as online only if the last heartbeat is less than a minute old
        if (item.isOnline && System.currentTimeMillis() - item.heartbeatTimeMills < 60 * 1000) {
            // Online users get only CircleCrop, while offline ones also get GrayscaleTransformation first, so
            // the two states differ by that extra step.
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage)).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.iv_head)
        } else {
            // Example: a heartbeat 90,000 ms old fails the under-60,000 ms test, so even a user
            // flagged isOnline lands here.
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage)).apply(RequestOptions.bitmapTransform(MultiTransformation(GrayscaleTransformation(), CircleCrop()))).into(helper.iv_head)
        }
    }

    inner class ViewHolder(view: View):BaseViewHolder(view),View.OnClickListener {
        val iv_head: ImageView = view.findViewById(R.id.iv_user_head)
        val tv_name: TextView = view.findViewById(R.id.tv_name)
        val tv_line: View = view.findViewById(R.id.tv_line)

        init {
            view.setOnClickListener(this)

        }


        /**
         * adapterPosition can be out of range, for example -1 while the row is being removed;
         * getItemOrNull then yields null and no callback fires.
         */
        override fun onClick(v: View) {
            getItemOrNull(adapterPosition)?.let { listener.onSearchFriendListAdapterItemClick(it) }
        }

    }

    interface onSearchFriendListAdapterListener {
        fun onSearchFriendListAdapterItemClick(item: User)
    }
}
