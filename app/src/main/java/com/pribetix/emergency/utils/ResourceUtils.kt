/*
 * Keeps one application Context, set by init, and serves strings, formatted strings, colors and
 * Resources from it, so callers need no Context of their own. init must run before any getter,
 * since reading the lateinit appContext earlier throws.
 */
package com.pribetix.emergency.utils

import android.content.Context
import android.content.res.Resources
import androidx.core.content.ContextCompat

object ResourceUtils {

    lateinit var appContext: Context

    fun init(context: Context) {
        // Storing the application context means the object never holds the Activity or other
        // short-lived context passed in.
        appContext = context.applicationContext
    }


    fun getContext():Context{
        return appContext
    }

    /**
     * 获取 Resources 实例
     */
    fun getResources(): Resources = appContext?.resources ?: throw NullPointerException("u should init first")


    /**
     * 获取字符串资源（需 Context）
     */
    fun getString(resId: Int): String {
        return appContext?.getString(resId) ?: throw NullPointerException("u should init first")
    }

    /**
     * 获取带格式参数的字符串资源
     */
    fun getFormattedString(resId: Int, vararg args: Any): String {
        if (appContext == null) throw NullPointerException("u should init first")
        // Format specifiers in the resource are filled from args in order, e.g. "%1$d items" with
        // 3 gives "3 items".
        return appContext.resources.getString(resId).format(*args)
    }

    /**
     * 获取颜色
     */
    fun getColor(resId: Int): Int {

        return ContextCompat.getColor(appContext,resId)
    }

    /**
     * 获取广播地址
     */
    fun getBroadcastAddress(): String{

        return NetworkSettings.address("255.255.255.255")
    }

}
