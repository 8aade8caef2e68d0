/*
 * Binds Country items to rows that show the zh name and a divider line, and passes the tapped
 * Country to the listener given to the constructor. Each ViewHolder sets its own row click handler
 * when it is created. convert then sets the row's text, bottom margin and divider visibility for
 * every bind.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.model.Country

import luyao.util.ktx.ext.dp2px

class CountryListAdapter(val listener: onCountryListAdapterListener) :
    BaseRecyclerAdapter<Country, CountryListAdapter.ViewHolder>(R.layout.item_country_list) {

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView),
        View.OnClickListener {
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val line: View = itemView.findViewById(R.id.v_line)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * The tapped row's item is looked up by its current adapter position, and the listener is
         * called only when that lookup gives a non-null item.
         */
        override fun onClick(v: View) {
            val item = getItem(adapterPosition)
            item?.let {
                listener.onCountryListAdapterItemClick(item)
            }
        }
    }

    override fun convert(helper: ViewHolder, item: Country) {
        helper.tv_name.text = item.zh
        // Both branches set the margin and the divider state because recycled rows keep what an
        // earlier bind set. For example, a reused "中国" row would otherwise keep its 10dp gap and
        // its hidden line.
        val layoutParams =
            helper.itemView.layoutParams as RecyclerView.LayoutParams
        //中国下方留出间距并隐藏分割线
        if (item.zh == "中国") {
            layoutParams.setMargins(0, 0, 0, mContext.dp2px(10f))
            helper.line.visibility = View.INVISIBLE
        } else {
            layoutParams.setMargins(0, 0, 0, 0)
            helper.line.visibility = View.VISIBLE
        }
        helper.itemView.layoutParams = layoutParams
    }


    interface onCountryListAdapterListener {
        fun onCountryListAdapterItemClick(item: Country)
    }

}
