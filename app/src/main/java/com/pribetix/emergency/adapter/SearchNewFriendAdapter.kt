/*
 * Binds User rows for a new-friend search in the same way as the friend search list. The name has
 * the keyword highlighted, and the avatar is circle-cropped and also grayscaled unless the user's
 * heartbeat is under a minute old. Rows also get a white background through
 * setBackgroundColorWithPadding, and clicks report the selected user to the listener.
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
import com.pribetix.emergency.utils.extension.setBackgroundColorWithPadding
import jp.wasabeef.glide.transformations.GrayscaleTransformation

class SearchNewFriendAdapter(val listener: onSearchNewFriendAdapterListener, var keyword: String = "") : BaseRecyclerAdapter<User, SearchNewFriendAdapter.ViewHolder>(R.layout.item_search_friend) {

    override fun convert(helper: ViewHolder, item: User) {
        // This is recomputed on each bind because a recycled holder may have been the last row
        // before.
        helper.tv_line.visibility = if (helper.adapterPosition == itemCount - 1) View.GONE else View.VISIBLE
        helper.tv_name.text = HighlightUtils.highlight(item.userName, keyword, Color.parseColor("#26C569"))
        // A user counts as online only if the last heartbeat is less than a minute old
        if (item.isOnline && System.currentTimeMillis() - item.heartbeatTimeMills < 60 * 1000) {
            // Online rows get a circle crop only. Example: a heartbeat 30,000 ms old passes the
            // 60,000 ms limit, as long as isOnline is also true.
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage)).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.iv_head)
        } else {
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage)).apply(RequestOptions.bitmapTransform(MultiTransformation(GrayscaleTransformation(), CircleCrop()))).into(helper.iv_head)
        }
    }

    inner class ViewHolder(view: View):BaseViewHolder(view),View.OnClickListener {
        val iv_head: ImageView = view.findViewById(R.id.iv_user_head)
        val tv_name: TextView = view.findViewById(R.id.tv_name)
        val tv_line: View = view.findViewById(R.id.tv_line)

        init {
            view.setOnClickListener(this)
            // The background is set once at creation, so every row carries it whatever its
            // position.
            view.setBackgroundColorWithPadding(Color.WHITE)

        }


        override fun onClick(v: View) {
            // getItemOrNull guards against a stale or -1 position, in which case the listener is
            // not called.
            getItemOrNull(adapterPosition)?.let { listener.onSearchNewFriendAdapterSelect(it) }
        }

    }

    interface onSearchNewFriendAdapterListener {
        fun onSearchNewFriendAdapterSelect(item: User)
    }
}
