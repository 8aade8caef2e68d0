/*
 * Binds Help entries into numbered title and content rows with a divider line. convert sets
 * padding and divider visibility from the row's adapter position compared with itemCount, so the
 * first and last rows frame the list with extra space.
 */
package com.pribetix.emergency.adapter

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter
import com.pribetix.emergency.model.Help
import luyao.util.ktx.ext.dp2px

class HelpAdapter : BaseRecyclerAdapter<Help, HelpAdapter.ViewHolder>(R.layout.item_help) {
    // Prepends two transparent characters so the text appears indented
    private fun setText(tv: TextView) {
        // The span below covers indexes 0 to 2, so this prefix must stay exactly two characters
        // long.
        val span = SpannableStringBuilder("\u7f29\u8fdb${tv.text}")
        // The colour int has no alpha bits, so the prefix is drawn invisible but still takes up
        // width.
        val colorSpan = ForegroundColorSpan(0x000000)
        // The span covers exactly the two prepended characters, indexes 0 and 1.
        span.setSpan(colorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tv.text = span
    }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: ViewHolder, item: Help) {
        // Titles are numbered from 1, so position 0 gives "1.<title>".
        helper.tvTitle.text = "${helper.adapterPosition + 1}.${item.title}"
        helper.tvContent.text = item.content
        // The when block below sets the divider again for every position, so its branches decide
        // the final visibility.
        if (helper.adapterPosition == itemCount - 1) {
            helper.line.visibility = View.INVISIBLE
        } else {
            helper.line.visibility = View.VISIBLE
        }

        when {
            // Position 0 is tested first, so a one-item list gets the top padding and a visible
            // divider.
            helper.adapterPosition == 0 -> {
                helper.itemView.setPadding(
                    mContext.dp2px(24f), mContext.dp2px(26f), mContext.dp2px(24f), 0
                )
                helper.line.visibility = View.VISIBLE
            }
            helper.adapterPosition == itemCount - 1 -> {
                helper.itemView.setPadding(
                    mContext.dp2px(24f), 0, mContext.dp2px(24f), mContext.dp2px(26f)
                )
                helper.line.visibility = View.INVISIBLE
            }
            else -> {
                // Top and bottom are reset to 0 because a recycled view may still carry first-row
                // or last-row padding.
                helper.itemView.setPadding(
                    mContext.dp2px(24f), 0, mContext.dp2px(24f), 0
                )
                helper.line.visibility = View.VISIBLE
            }
        }
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val tvTitle = itemView.findViewById<TextView>(R.id.textView43)
        val tvContent = itemView.findViewById<TextView>(R.id.textView41)
        val line = itemView.findViewById<View>(R.id.view3)
    }
}
