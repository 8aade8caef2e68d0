package com.pribetix.emergency.activity.chat

import android.graphics.Color
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.ralrafen.ui.activity.BaseActivity

/**
 * Configures the status bar appearance for an Activity.
 * Sets light status bar color and icon tint.
 */
class StatusBarConfigurer {
    companion object {
        fun applyStatusBarStyle(params: BaseActivity, view: View) {
            // The calls below tolerate a null builder and then simply skip styling.
            val immersionBar = ImmersionBar.with(params)
            immersionBar?.statusBarColorInt(Color.parseColor("#F9F8FD"))
            // Switches status bar icons to dark automatically when the bar colour is light, using
            // 0.2 as the darkening alpha.
            immersionBar?.autoStatusBarDarkModeEnable(true, 0.2f)
            immersionBar?.init()
        }
    }
}
