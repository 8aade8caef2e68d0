package com.pribetix.emergency.utils

import android.app.Activity
import android.content.Intent
import com.pribetix.emergency.R

object ActivityNavigator {

    /**
     * 通用启动 Activity 方法，支持自定义 Intent 和 Activity 切换动画。
     *
     * @param fromActivity 当前 Activity 实例
     * @param toActivity   目标 Activity 的 Class
     * @param customIntent 可选的自定义 Intent，若为 null 则自动创建
     */
    fun startActivityWithTransition(
        fromActivity: Activity,
        toActivity: Class<*>,
        customIntent: Intent? = null
    ) {
        // When customIntent is given, toActivity is ignored, so the intent must already name its
        // target.
        val intent = customIntent ?: Intent(fromActivity, toActivity)
        fromActivity.startActivity(intent)
        // Must follow startActivity directly so the slide applies to this transition.
        fromActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    /**
     * 简化版启动 Activity 方法。
     *
     * @param fromActivity 当前 Activity 实例
     * @param toActivity   目标 Activity 的 Class
     */
    fun startActivity(fromActivity: Activity, toActivity: Class<*>) {
        startActivityWithTransition(fromActivity, toActivity, null)
    }

    /**
     * 启动需要返回结果的 Activity。
     *
     * @param fromActivity 当前 Activity 实例
     * @param toActivity   目标 Activity 的 Class
     * @param customIntent 可选的自定义 Intent，若为 null 则自动创建
     * @param requestCode  请求码
     */
    fun startActivityForResult(
        fromActivity: Activity,
        toActivity: Class<*>,
        customIntent: Intent? = null,
        requestCode: Int
    ) {
        val intent = customIntent ?: Intent(fromActivity, toActivity)
        fromActivity.startActivityForResult(intent, requestCode)
        fromActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    /**
     * 关闭当前 Activity，并执行返回动画。
     *
     * @param activity 当前 Activity 实例
     */
    fun finishActivity(activity: Activity) {
        activity.finish()
        // Called right after finish() for the same reason; 0 gives the activity underneath no
        // enter animation.
        activity.overridePendingTransition(0, R.anim.slide_out_to_right)
    }
}
