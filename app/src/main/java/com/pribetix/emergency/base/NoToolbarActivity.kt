/*
 * Activity base that sets its layout directly, then runs initViews, initData and initView in that
 * order.
 */
package com.pribetix.emergency.base

import android.os.Bundle

/**
 * 不带标题栏的基类
 *
 */
abstract class NoToolbarActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initViews()
        initData()
        initView()
    }

}
