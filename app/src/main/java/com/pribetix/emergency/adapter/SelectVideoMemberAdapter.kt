/*
 * Shows users as rows of a video-call member picker, each with a name, a circular head image and a
 * check icon, and turns row taps into selection changes. Users in lockData get their own check
 * icon and can't be toggled. Other users move in and out of the inherited selectData through
 * addSelectData and removeSelectData, capped at eight. After each change the row is redrawn and
 * the listener is told, so the host can react.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.device.HeadImageMapper
import luyao.util.ktx.ext.dp2px
import luyao.util.ktx.ext.toast
import base.common.adapter.select.SelectableAdapter

class SelectVideoMemberAdapter(var lockData: List<User>, val listener: onSelectVideoMemberAdapterListener) :
    SelectableAdapter<User, SelectVideoMemberAdapter.ViewHolder>(R.layout.item_select_video_member_list) {

    override fun convert(helper: ViewHolder, item: User) {
        // Margins are set on every bind, not just for the first row, because a recycled holder
        // keeps the params of its last position; position 0 gets a 56dp top gap.
        val params = helper.itemView.layoutParams as RecyclerView.LayoutParams
        if (helper.adapterPosition == 0) {
            params.setMargins(0, mContext.dp2px(56F), 0, 0)
        } else {
            params.setMargins(0, 0, 0, 0)
        }
        helper.itemView.layoutParams = params
        helper.tvName.text = item.userName
        Glide.with(mContext)
            .load(HeadImageMapper.getHeadResId(item.headImage))
            .apply(RequestOptions.bitmapTransform(com.bumptech.glide.load.resource.bitmap.CircleCrop()))
            .into(helper.ivHeadImage)
        // Locked users take priority: a user found in both lockData and selectData still shows the
        // locked icon.
        if (lockData.contains(item)) {
            helper.ivCheckbox.setImageResource(R.mipmap.ic_item_select_video_member_list_check)
        } else {
            if (selectData.contains(item)) {
                helper.ivCheckbox.setImageResource(R.mipmap.ic_item_select_video_member_list_check_select)
            } else {
                helper.ivCheckbox.setImageResource(R.mipmap.ic_item_select_video_member_list_check_normal)
            }
        }
        // The divider is hidden only under the last row, judged by the adapter position against
        // the current itemCount.
        if (helper.adapterPosition == itemCount - 1) {
            helper.line.visibility = View.GONE
        } else {
            helper.line.visibility = View.VISIBLE
        }
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val tvName = itemView.findViewById<TextView>(R.id.tv_name)
        val ivCheckbox = itemView.findViewById<ImageView>(R.id.iv_checkbox)
        val ivHeadImage = itemView.findViewById<ImageView>(R.id.iv_head_image)
        val line = itemView.findViewById<View>(R.id.item_line)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val item = getItemOrNull(adapterPosition)
            if (item != null && !lockData.contains(item)) {
                if (selectData.contains(item)) {
                    removeSelectData(item)
                    // Only this row is redrawn, so its check icon follows the new selection before
                    // the listener is told.
                    notifyItemChanged(adapterPosition, 0)
                    listener.onSelectVideoMemberAdapterSelect()
                } else {
                    // At most 8 users can be added: with 8 already selected, the tap shows a toast
                    // and leaves the selection unchanged.
                    if (selectData.size < 8) {
                        addSelectData(item)
                        notifyItemChanged(adapterPosition, 0)
                        listener.onSelectVideoMemberAdapterSelect()
                    } else {
                        mContext.toast("最多只支持9人同时视频通信")
                    }
                }
            }
        }
    }

    interface onSelectVideoMemberAdapterListener {
        fun onSelectVideoMemberAdapterSelect()
    }
}
