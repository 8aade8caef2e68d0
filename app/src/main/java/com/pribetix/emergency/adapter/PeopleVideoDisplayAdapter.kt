/*
 * Shows a grid of waiting tiles, one per string item, each running a frame animation. A span count
 * of 2 selects a different item layout, and the string value itself is not bound to any view.
 */
package com.pribetix.emergency.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseRecyclerAdapter

class PeopleVideoDisplayAdapter(context: Context, spanCount: Int) : BaseRecyclerAdapter<String, PeopleVideoDisplayAdapter.ViewHolder>(if (spanCount == 2) R.layout.item_people_display_inv else R.layout.item_people_display) {


    override fun convert(helper: ViewHolder, item: String) {
        // The cast needs the image's drawable in the layout to be an AnimationDrawable, or binding
        // throws.
        val wait = helper.ivWaitAnim.drawable as AnimationDrawable
        wait.start()
    }


    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val shade: View = itemView.findViewById(R.id.shade)
        val ivWaitAnim: ImageView = itemView.findViewById(R.id.iv_wait_anim)
    }
}
