/*
 * Shows avatar choices whose items are integers, each turned into an image resource by
 * HeadImageMapper and loaded with Glide without any transformation. Tapping a cell reports that
 * integer, not the position, to the listener.
 */
package com.pribetix.emergency.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.utils.device.HeadImageMapper

class HeadListAdapter(context: Context, val listener: onHeadListAdapterListener) :
    BaseRecyclerAdapter<Int, HeadListAdapter.ViewHolder>(R.layout.item_head) {

    override fun convert(helper: ViewHolder, item: Int) {
        Glide.with(context).load(HeadImageMapper.getHeadResId(item)).into(helper.iv)
    }

    interface onHeadListAdapterListener {
        fun onHeadListAdapterItemClick(item: Int)
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView),
        View.OnClickListener {
        /**
         * The root view of item_head is cast directly, so the layout's root must be an ImageView;
         * otherwise creating the holder throws a ClassCastException.
         */
        val iv: ImageView = itemView as ImageView

        override fun onClick(v: View) {
            // The listener is called only when a non-null item is found at the tapped position.
            val head = this@HeadListAdapter.getItem(adapterPosition)
            if (head != null) {
                this@HeadListAdapter.listener.onHeadListAdapterItemClick(head)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }
}
