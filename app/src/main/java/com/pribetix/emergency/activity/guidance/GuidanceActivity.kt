/*
 * Runs the first-run walkthrough: a ViewPager of guidance pages with a page indicator, a skip
 * control on the early pages and a start button on the last. The first-install preference is
 * cleared in onCreate, so the walkthrough counts as seen even if the user leaves early. Both the
 * skip frame and the start button open LoginOrRegisterActivity and finish this screen.
 * bindListeners attaches the page and click listeners, and unbindListeners detaches the same
 * three.
 */
package com.pribetix.emergency.activity.guidance

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.LoginOrRegisterActivity
import com.pribetix.emergency.adapter.GuidancePageAdapter
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_guidance.*
import luyao.util.ktx.ext.sp.putSpValue

/**
 * 应用欢迎导航界面
 */
class GuidanceActivity : NoToolbarActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_guidance
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Written as soon as the screen is created, not when the user finishes the pages.
        putSpValue(AppConstants.prefFirstInstall, false)
    }

    override fun onClick(v: View) {
        // Matches the clicked view against the two registered views; any other view does nothing.
        when (v) {
            btn_experience_immediately, fl_skip -> {
                ActivityNavigator.startActivity(this, LoginOrRegisterActivity::class.java)
                finish()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Pages 0 to 2 show skip and hide the start button; any other index, such as 3, the last of
     * the four pages, does the reverse. INVISIBLE keeps each control's space, so the layout does
     * not shift.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0, 1, 2 -> {
                btn_skip.visibility = View.VISIBLE
                btn_experience_immediately.visibility = View.INVISIBLE
            }
            else -> {
                btn_skip.visibility = View.INVISIBLE
                btn_experience_immediately.visibility = View.VISIBLE
            }
        }
    }

    override fun bindListeners() {
        super.bindListeners()

        viewpager.addOnPageChangeListener(this)
        fl_skip.setOnClickListener(this)
        btn_experience_immediately.setOnClickListener(this)
    }

    override fun initData() {
        super.initData()

        ImmersionBar.with(this).also {
            it.statusBarColorInt(Color.TRANSPARENT)
        }.autoStatusBarDarkModeEnable(true, 0.2f)
            .init()

        viewpager.adapter = GuidancePageAdapter(supportFragmentManager)
        // The indicator is told there are four pages, which matches the last index that
        // onPageSelected treats as final.
        indicator.setViewPager(viewpager, 4)
    }

    override fun unbindListeners() {
        super.unbindListeners()

        // Removes what bindListeners added, so the pager and buttons no longer call back into this
        // activity.
        viewpager.removeOnPageChangeListener(this)
        fl_skip.setOnClickListener(null)
        btn_experience_immediately.setOnClickListener(null)
    }
}
