/*
 * Lists City entries by name and reports the tapped City to an onCityListAdapterListener. Each
 * row's click handler is attached once, when its holder is built.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.model.City

/**
 * 城市列表适配器
 */
class CityListAdapter(val listener: onCityListAdapterListener) : BaseRecyclerAdapter<City, CityListAdapter.ViewHolder>(R.layout.item_city) {

    override fun convert(helper: ViewHolder, item: City) {
        helper.tv_name.text = item.name
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val line: View = itemView.findViewById(R.id.btn_2)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The item is looked up at tap time by adapterPosition, so the reported City matches
            // the row's current position. A null lookup sends nothing.
            getItem(adapterPosition)?.let {
                listener.onCityListAdapterItemClick(it)
            }
        }
    }

    interface onCityListAdapterListener {
        fun onCityListAdapterItemClick(item: City)
    }
}
