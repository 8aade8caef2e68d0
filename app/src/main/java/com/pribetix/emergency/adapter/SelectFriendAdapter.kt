/*
 * Shows a checklist of users in which each row is locked, checked or unchecked. Locked users come
 * from lockData, which takes precedence over selection. Checked state comes from selectData, which
 * clicks change through addSelectData and removeSelectData. After each toggle the row is rebound
 * and the listener is called with no argument, so it must read the selection itself.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import base.common.adapter.select.SelectableAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.device.HeadImageMapper
import luyao.util.ktx.ext.dp2px

class SelectFriendAdapter(var lockData: MutableList<User>, val listener: onSelectFriendAdapterListener) : SelectableAdapter<User, SelectFriendAdapter.ViewHolder>(R.layout.item_select_member) {
    override fun convert(helper: ViewHolder, item: User) {
        // The first item is pushed down below the 56dp header
        val layoutParams = helper.itemView.layoutParams as RecyclerView.LayoutParams
        if (helper.adapterPosition == 0) {
            layoutParams.setMargins(0, mContext.dp2px(56f), 0, 0)
        } else {
            layoutParams.setMargins(0, 0, 0, 0)
        }
        helper.itemView.layoutParams = layoutParams


        helper.tvName.text = item.userName
        Glide.with(mContext).load(HeadImageMapper.getHeadResId(item.headImage)).apply(RequestOptions.bitmapTransform(CircleCrop())).into(helper.ivHeadImage)
        // Order matters here: a user in both lockData and selectData still shows the lock icon.
        when {
            lockData.contains(item) -> {
                helper.ivCheckbox.setImageResource(R.drawable.icon_checkbox_lock)
            }
            selectData.contains(item) -> {
                helper.ivCheckbox.setImageResource(R.drawable.icon_checkbox_checked)
            }
            else -> {
                helper.ivCheckbox.setImageResource(R.drawable.icon_checkbox_unchecked)
            }
        }

        helper.line.visibility = if (helper.adapterPosition == itemCount - 1) View.GONE else View.VISIBLE
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val ivHeadImage: ImageView = itemView.findViewById(R.id.iv_img)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val ivCheckbox: ImageView = itemView.findViewById(R.id.iv_checkBox)
        val line: View = itemView.findViewById(R.id.line)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            getItem(adapterPosition)?.let {
                // Locked users ignore clicks entirely, with no change, no rebind and no listener
                // call.
                if (lockData.contains(it)) {
                    return
                } else if (selectData.contains(it)) {
                    removeSelectData(it)
                } else {
                    addSelectData(it)
                }
                // The non-null payload asks RecyclerView for a partial update of just this row.
                notifyItemChanged(adapterPosition, 0)
                listener.onSelectFriendAdapterSelect()
            }
        }
    }

    interface onSelectFriendAdapterListener {
        fun onSelectFriendAdapterSelect()
    }
}
