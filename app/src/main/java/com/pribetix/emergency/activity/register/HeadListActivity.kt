/*
 * Shows a four-column grid of six head image choices and returns the tapped one to the caller. The
 * adapter receives the plain numbers 1 to 6 as its items. A tap puts that number, not a drawable
 * id, under keyHeadImage with RESULT_OK before finishing. Grid lines come from two divider
 * decorations sharing one drawable.
 */
package com.pribetix.emergency.activity.register

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.HeadListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_countrylist.*

class HeadListActivity : ToolbarActivity(), HeadListAdapter.onHeadListAdapterListener {

    private lateinit var adapter: HeadListAdapter

    override fun onHeadListAdapterItemClick(item: Int) {
        val intent = Intent()
        intent.putExtra(AppConstants.keyHeadImage, item)
        setResult(Activity.RESULT_OK, intent)
        ActivityNavigator.finishActivity(this)
    }

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0

    override fun getTitleId(): Int = R.string.current_headimage

    override fun initData() {
        super.initData()
        recyclerView.setHasFixedSize(true)
        // With four columns, the six items fill one full row and two cells of a second row.
        recyclerView.layoutManager = GridLayoutManager(activityContext, 4, RecyclerView.VERTICAL, false)
        adapter = HeadListAdapter(this, this)
        recyclerView.adapter = adapter
        val decoration_vertical = DividerItemDecoration(activityContext, DividerItemDecoration.VERTICAL)
        val decoration_horizontal = DividerItemDecoration(activityContext, DividerItemDecoration.HORIZONTAL)
        // One drawable serves both decorations, so horizontal and vertical lines look the same.
        val drawable = ResourceUtils.getResources().getDrawable(R.drawable.line)
        decoration_horizontal.setDrawable(drawable)
        decoration_vertical.setDrawable(drawable)
        recyclerView.addItemDecoration(decoration_vertical)
        recyclerView.addItemDecoration(decoration_horizontal)

        val list = ArrayList<Int>()
        list.add(1)
        list.add(2)
        list.add(3)
        list.add(4)
        list.add(5)
        list.add(6)
        adapter.setNewData(list)
    }

    // The layout is shared with the country and city lists; this class only references its
    // recyclerView.
    override fun getLayoutId(): Int = R.layout.activity_countrylist

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }
}
