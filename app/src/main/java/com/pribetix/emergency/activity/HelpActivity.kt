/*
 * Shows a fixed list of troubleshooting tips on the refreshable list screen. The tips are built in
 * code once in initData and handed to the adapter, and pulling to refresh only ends the refresh
 * indicator without reloading anything.
 */
package com.pribetix.emergency.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.HelpAdapter
import com.pribetix.emergency.base.RefreshRecyclerViewActivity
import com.pribetix.emergency.model.Help

/**
 * <pre>
 *     desc   : 帮助
 * </pre>
 */
class HelpActivity : RefreshRecyclerViewActivity() {

    private var adapter: HelpAdapter? = null

    override fun getTitleId() = R.string.title_help

    override fun getContentBackground() = -1

    override fun getToolbarTitleId() = 0

    override fun getActionTextId() = 0

    override fun onRefreshData() {
        // Nothing is fetched, so the refresh is closed at once.
        finishRefresh()
    }

    override fun initData() {
        super.initData()
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        //设置线性布局
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        adapter = HelpAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Tips appear in the order they are added, each with a title and body text.
        val helpItems = mutableListOf<Help>()
        helpItems.add(Help("尝试重启手机WLAN", "若连接音离或其他设备，显示连接超时或者无法连接设备，请重启蟹讯。"))
        helpItems.add(Help("尝试重启蟹讯", "若连接音离或其他设备，无法发现用户，请重启蟹讯。"))
        helpItems.add(Help("尝试重装蟹讯", "若蟹讯无法正常使用请重装蟹讯。"))
        helpItems.add(Help("尝试重启手机", "若以上操作均无效，请重启手机。"))
        helpItems.add(Help("与我公司客服联系", "若发现蟹讯无法正常使用，或者遇到问题，请联系我公司客服，客服热线：000-0000 0000."))
        // The adapter is assigned just above, so this call always runs.
        adapter?.setNewData(helpItems)
    }
}
