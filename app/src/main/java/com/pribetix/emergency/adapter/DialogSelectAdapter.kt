/*
 * Binds a list of strings as numbered rows and reports the tapped string to the listener. The row
 * whose text equals select is coloured with colorAccent, and every other row uses colorWhite.
 */
package com.pribetix.emergency.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.utils.ResourceUtils

class DialogSelectAdapter(
    val listener: onDialogSelectAdapterListener,
    var select: String
) :
    BaseRecyclerAdapter<String, DialogSelectAdapter.ViewHolder>(R.layout.item_dialog_select_code) {

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView),
        View.OnClickListener {
        val tv: TextView = itemView.findViewById(R.id.tv)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val item = getItem(adapterPosition)
            item?.let {
                listener.onDialogSelectAdapterItemClick(item)
            }
        }
    }

    override fun convert(helper: ViewHolder, item: String) {
        // The number shown is one more than the adapter position, so position 0 with item "abc"
        // shows "1.abc".
        helper.tv.text = "${helper.adapterPosition + 1}.$item"
        // select is a var, so after the caller changes it, the affected rows must be notified
        // before their colour changes.
        if (item == select) {
            helper.tv.setTextColor(ResourceUtils.getColor(R.color.colorAccent))
        } else {
            helper.tv.setTextColor(ResourceUtils.getColor(R.color.colorWhite))
        }
    }

    interface onDialogSelectAdapterListener {
        fun onDialogSelectAdapterItemClick(item: String)
    }

}
