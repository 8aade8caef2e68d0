/*
 * Shows one image full screen; its path arrives as the keyImagePath intent extra. initViews reads
 * the path into the lateinit field, so initData, which sets the status bar through ImmersionBar
 * and loads that path with Glide into photoView, needs initViews to have run first. The back
 * button finishes the activity. Its click listener is attached in bindListeners and cleared in
 * unbindListeners.
 */
package com.pribetix.emergency.activity.chat

import android.view.View

import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants

import kotlinx.android.synthetic.main.activity_image.*

class ImageActivity : NoToolbarActivity(), View.OnClickListener {

    private lateinit var path: String

    override fun getLayoutId() = R.layout.activity_image

    override fun onClick(v: View) {
        if (v == iv_back) {
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun bindListeners() {
        super.bindListeners()
        iv_back.setOnClickListener(this)
    }

    override fun initViews() {
        super.initViews()
        path = intent.getStringExtra(AppConstants.keyImagePath)
    }

    override fun initData() {
        super.initData()
        with(ImmersionBar.with(this)) {
            statusBarColorInt(-0x1000000)
            autoStatusBarDarkModeEnable(true, 0.2f)
            init()
        }
        Glide.with(this)
            .load(path)
            .into(photoView)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        iv_back.setOnClickListener(null)
    }
}
