/*
 * Only supplies the title string and layout to the toolbar base class. It passes -1 for the
 * content background and 0 for the toolbar title and action text.
 */
package com.pribetix.emergency.activity

import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity

/**
 * <pre>
 *     desc   : 关于我们
 * </pre>
 */
class AboutActivity : ToolbarActivity() {

    override fun getTitleId() = R.string.title_about

    override fun getLayoutId() = R.layout.activity_about

    override fun getContentBackground() = -1

    override fun getToolbarTitleId() = 0

    override fun getActionTextId() = 0

    override fun initData() {
        super.initData()
    }

}
