/*
 * Refresh activity whose content is the shared layout_recyclerview layout.
 */
package com.pribetix.emergency.base

import com.pribetix.emergency.R

abstract class RefreshRecyclerViewActivity : RefreshActivity() {

    override fun getLayoutId(): Int {
        return R.layout.layout_recyclerview
    }

}
