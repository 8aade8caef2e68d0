/*
 * Activity base that sets a shared layout with a toolbar, an optional title text and an action
 * button, and adds the subclass content from createContentView into content_layout. onCreate runs
 * its steps in a fixed order: content, initViews, toolbar, action button, initData, initView. This
 * means the later hooks find the content already attached. Every resource-id hook returns 0 by
 * default, meaning "not set".
 */
package com.pribetix.emergency.base

import android.os.Bundle
import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.extension.hideSoftInput
import com.pribetix.emergency.utils.extension.setBackgroundColorWithPadding
import kotlinx.android.synthetic.main.activity_base.*

/**
 * 使用默认布局（带标题栏样式）的基类
 *
 */
abstract class ToolbarActivity : BaseActivity() {
    protected lateinit var inflate: View

    open fun getContentBackground(): Int = 0
    open fun getToolbarTitleId(): Int = 0
    open fun getTitleId(): Int = 0
    open fun getActionTextId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        if (getContentBackground() != 0)
            content_layout.setBackgroundColorWithPadding(getContentBackground())
        content_layout.addView(createContentView())
        initViews()
        initToolbar()
        initActionButton()
        initData()
        initView()
    }

    open fun createContentView(): View {
        val view = layoutInflater.inflate(getLayoutId(), root, false)
        inflate = view
        return inflate
    }

    // Both titles are cleared first. toolbar_title gets text only when getToolbarTitleId is
    // non-zero, and the toolbar's own title falls back to getDefaultTitle, which is empty by
    // default.
    open fun initToolbar() {

        toolbar.setTitle("")
        toolbar_title.text = ""

        if (getToolbarTitleId() != 0) {
            toolbar_title.text = getString(getToolbarTitleId())
        }

        if (getTitleId() != 0) {
            toolbar.setTitle(getString(getTitleId()))
        } else {
            toolbar.setTitle(getDefaultTitle())
        }
        setSupportActionBar(toolbar)
        initNavigation()
    }

    open fun getDefaultTitle(): String {
        return ""
    }

    // The action slot is shown only when getActionTextId is non-zero; otherwise it is removed from
    // the layout with GONE.
    open fun initActionButton() {
        if (getActionTextId() != 0) {
            fl_action.visibility = View.VISIBLE
            tv_action.text = getString(getActionTextId())
        } else {
            fl_action.visibility = View.GONE
        }
    }

    fun initNavigation() {
        toolbar.setNavigationIcon(R.mipmap.icon_back)
        // The keyboard is hidden before going back, so it doesn't stay open over the previous
        // screen.
        toolbar.setNavigationOnClickListener {
            hideSoftInput()
            onBackPressed()
        }
    }

    // The system back action runs before ActivityNavigator.finishActivity, which receives the
    // already finishing activity.
    override fun onBackPressed() {
        super.onBackPressed()
        ActivityNavigator.finishActivity(this)
    }

}
