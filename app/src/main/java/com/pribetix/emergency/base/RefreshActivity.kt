/*
 * Activity base that nests the subclass layout inside a pull-to-refresh container below the
 * toolbar. Pulling down, and the automatic refresh on the first resume, both end in onRefreshData,
 * which subclasses must supply; the spinner keeps running until finishRefresh is called.
 * setupRefreshLayout, run from initData, switches load-more off.
 */
package com.pribetix.emergency.base

import android.view.View
import android.widget.FrameLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.pribetix.emergency.R
import kotlinx.android.synthetic.main.activity_base.*
import kotlinx.android.synthetic.main.layout_refresh.*

abstract class RefreshActivity : ToolbarActivity(), OnLoadMoreListener, OnRefreshListener {

    private var firstResume = true
    protected lateinit var layoutView: View

    // The wrapper goes into inflate, as in the base version, while layoutView keeps the subclass
    // layout placed inside contentLayout.
    override fun createContentView(): View {
        val view = layoutInflater.inflate(R.layout.layout_refresh, root, false)
        this.inflate = view
        layoutView = layoutInflater.inflate(getLayoutId(), null, false)
        inflate.findViewById<FrameLayout>(R.id.contentLayout).addView(layoutView)
        return inflate
    }

    fun autoRefresh() {
        smartRefreshLayout.autoRefresh()
    }

    fun finishLoadMore() {
        smartRefreshLayout.finishLoadMore()
    }

    fun finishRefresh() {
        smartRefreshLayout.finishRefresh()
    }

    // Each callback first ends the other kind of loading, so refresh and load-more never show at
    // once.
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        finishRefresh()
        onLoadMoreData()
    }

    open fun onLoadMoreData() {
        finishLoadMore()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        finishLoadMore()
        onRefreshData()
    }

    abstract fun onRefreshData()

    override fun bindListeners() {
        smartRefreshLayout.setOnRefreshListener(this)
        smartRefreshLayout.setOnLoadMoreListener(this)
    }

    override fun unbindListeners() {
        smartRefreshLayout.setOnRefreshListener(null)
        smartRefreshLayout.setOnLoadMoreListener(null)
    }

    override fun onResume() {
        super.onResume()
        // The automatic refresh happens only on the first resume; coming back to the screen later
        // doesn't reload it.
        if (firstResume) {
            autoRefresh()
            firstResume = false
        }
    }

    override fun initData() {
        setupRefreshLayout()
    }

    fun setupRefreshLayout() {
        smartRefreshLayout.setOnRefreshListener(this)
        // Unlike bindListeners, this clears the load-more listener and disables load-more, so only
        // refresh works until a subclass turns load-more back on.
        smartRefreshLayout.setOnLoadMoreListener(null)
        smartRefreshLayout.setEnableLoadMore(false)
    }
}
