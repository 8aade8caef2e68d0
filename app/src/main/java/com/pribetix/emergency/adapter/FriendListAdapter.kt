/*
 * Binds each User to an item_friend row: the avatar resource comes from HeadImageMapper, and Glide
 * loads it with a centre crop and a circle crop. The avatar is also greyed when the user is not
 * online. The row's divider view is hidden on the first row only, and the name is shown. Each
 * ViewHolder registers itself as its row's click listener when it is built. A tap looks up the
 * item at the holder's position and passes that index and User to the listener given to the
 * constructor.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.device.HeadImageMapper
import jp.wasabeef.glide.transformations.GrayscaleTransformation

class FriendListAdapter(val listener: onInServiceListAdapterListener) :
    BaseRecyclerAdapter<User, FriendListAdapter.ViewHolder>(R.layout.item_friend) {

    override fun convert(helper: ViewHolder, item: User) {
        // A user counts as online only with a heartbeat from the last minute
        if (item.isOnline && System.currentTimeMillis() - item.heartbeatTimeMills < 60 * 1000) {
            // The online and offline avatars load the same image. The offline branch adds the
            // GrayscaleTransformation after CenterCrop and CircleCrop.
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage))
                .apply(bitmapTransform(MultiTransformation(CenterCrop(), CircleCrop())))
                .into(helper.ivHead)
        } else {
            // This branch also runs when isOnline is true but the heartbeat is stale; for example,
            // a heartbeat 90,000 ms old fails the 60,000 ms test and the avatar is greyed.
            Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage))
                .apply(bitmapTransform(MultiTransformation(CenterCrop(), CircleCrop(), GrayscaleTransformation())))
                .into(helper.ivHead)
        }
        // Visibility is set on both branches because holders are recycled: a holder first bound at
        // position 0 would otherwise keep its divider hidden when reused lower in the list.
        if (helper.adapterPosition == 0) {
            helper.line.visibility = View.GONE
        } else {
            helper.line.visibility = View.VISIBLE
        }
        helper.tvName.text = item.userName
    }

    inner class ViewHolder(itemView: View) :
        BaseViewHolder(itemView), View.OnClickListener {
        val tvName = itemView.findViewById<TextView>(R.id.textView26)
        val ivHead = itemView.findViewById<ImageView>(R.id.imageView15)
        val line = itemView.findViewById<View>(R.id.view3)

        override fun onClick(v: View) {
            // When no item is found at the holder's current position, the run block is skipped and
            // no click is reported.
            getItemOrNull(adapterPosition)?.run {
                this@FriendListAdapter.listener.onInServiceListAdapterItemClick(adapterPosition, this)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    /**
     * The index passed to the callback is the holder's adapterPosition at the moment of the click.
     */
    interface onInServiceListAdapterListener {
        fun onInServiceListAdapterItemClick(index: Int, item: User)
    }
}
