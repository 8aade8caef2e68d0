/*
 * Lists provinces by name and passes the tapped Province to the listener given at construction.
 * Only the row view is clickable.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.model.Province

class ProvinceListAdapter(val listener: onProvinceListAdapterListener) : BaseRecyclerAdapter<Province, ProvinceListAdapter.ViewHolder>(R.layout.item_address_list) {


    /**
     * Only the name is bound to the row.
     */
    override fun convert(helper: ViewHolder, item: Province) {
        helper.tv_name.text = item.name
    }


    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val line: View = itemView.findViewById(R.id.line)

        override fun onClick(v: View) {
            // The province is taken from the holder's current adapter position when the tap
            // happens, so it follows list changes made since binding.
            val item = getItem(adapterPosition)
            item?.let {
                listener.onProvinceListAdapterItemClick(item)
            }

        }

        init {
            itemView.setOnClickListener(this)
        }
    }


    interface onProvinceListAdapterListener {
        fun onProvinceListAdapterItemClick(item: Province);
    }
}
