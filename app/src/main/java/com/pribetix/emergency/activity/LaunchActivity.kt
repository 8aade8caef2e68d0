/*
 * Splash screen that waits three seconds in full screen and then routes by saved preferences. A
 * first install goes to the guidance pages, a missing account id goes to login or register, and
 * otherwise the main screen opens. The wait runs as a coroutine on the main thread in a scope
 * cancelled on destroy, and every route finishes this screen so back does not return to the
 * splash.
 */
package com.pribetix.emergency.activity

import android.os.Bundle
import android.view.WindowManager
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.guidance.GuidanceActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.base.JobCoroutineScope
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import luyao.util.ktx.ext.sp.getSpValue

/**
 * <pre>
 *     desc   : 欢迎界面
 * </pre>
 */
class LaunchActivity : NoToolbarActivity() {

    override fun getLayoutId() = R.layout.activity_launch

    // The splash's wait; cancelled when the screen is destroyed, so a splash left early opens nothing.
    private val scope = JobCoroutineScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        //全屏显示
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun initData() {
        super.initData()
        startSplash()
    }

    private fun startSplash() {
        //闪屏三秒，去除耗时任务时间
        onLunch(0)
    }

    private fun onLunch(last: Long) {
        scope.launch(Dispatchers.Main) {
            // last is time already spent; for example, last = 1200 gives an 1800 ms wait, keeping
            // the total near three seconds.
            delay(3000 - last)
            val isFirstInstall = this@LaunchActivity.getSpValue(AppConstants.prefFirstInstall, true)
            if (isFirstInstall) {
                navigateToGuidance()
                return@launch
            }
            // -1 is the default when no account id is stored, marking a user who has not logged
            // in.
            val accountId = this@LaunchActivity.getSpValue(AppConstants.prefAccountId, -1L)
            if (accountId == -1L) {
                navigateToLogin()
                return@launch
            }
            navigateToMain()
        }
    }

    /**
     * 跳转到引导页
     */
    private fun navigateToGuidance() {
        ActivityNavigator.startActivity(this, GuidanceActivity::class.java)
        finish()
    }

    /**
     * 跳转到登录或者注册页
     */
    private fun navigateToLogin() {
        ActivityNavigator.startActivity(this, LoginOrRegisterActivity::class.java)
        finish()
    }

    /**
     * 跳转到主页面
     */
    private fun navigateToMain() {
        ActivityNavigator.startActivity(this, MainActivity::class.java)
        finish()
    }

}
