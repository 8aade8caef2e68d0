/*
 * Adjusts views: two helpers swap a background while keeping the padding, and two drive the soft
 * keyboard through an input method manager taken from ResourceUtils.getContext(), doing nothing
 * when no manager is obtained. Each keyboard call passes a ResultReceiver that flips the keyboard
 * with toggleSoftInput when the reported state is the opposite of the one asked for.
 */
@file:JvmName("ViewExtensionKt")

package com.pribetix.emergency.utils.extension

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.pribetix.emergency.utils.ResourceUtils
import luyao.util.ktx.ext.inputMethodManager

/**
 * 设置背景资源并保持内边距不变
 */
inline fun View.setBackgroundResourceWithPadding(@DrawableRes resId: Int) {
    val top = paddingTop
    val bottom = paddingBottom
    val left = paddingLeft
    val right = paddingRight
    // A new background can replace the view's padding with the drawable's own, so the saved values
    // are reapplied afterwards.
    setBackgroundResource(resId)
    setPadding(left, top, right, bottom)
}

/**
 * 设置背景颜色并保持内边距不变
 */
inline fun View.setBackgroundColorWithPadding(@ColorInt color: Int) {
    val top = paddingTop
    val bottom = paddingBottom
    val left = paddingLeft
    val right = paddingRight
    setBackgroundColor(color)
    setPadding(left, top, right, bottom)
}

/**
 * 显示软键盘
 */
inline fun EditText.showSoftInput() {
    val imm = ResourceUtils.getContext()?.let { it.inputMethodManager }
    if (imm != null) {
        // Focus is forced on so that requestFocus can succeed even on an EditText that was made
        // unfocusable.
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        // Handler() binds to the calling thread's Looper, so these helpers must run on a thread
        // that has one, such as the main thread.
        imm.showSoftInput(this, 0, object : ResultReceiver(Handler()) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                when (resultCode) {
                    InputMethodManager.RESULT_UNCHANGED_HIDDEN,
                    InputMethodManager.RESULT_HIDDEN ->
                        imm.toggleSoftInput(0, 0)
                }
            }
        })

        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }
}

/**
 * 隐藏软键盘
 */
inline fun View.hideSoftInput() {
    val imm = ResourceUtils.getContext()?.let { it.inputMethodManager }
    if (imm != null) {
        imm.hideSoftInputFromWindow(windowToken, 0,
            object : ResultReceiver(Handler()) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    when (resultCode) {
                        InputMethodManager.RESULT_UNCHANGED_SHOWN,
                        InputMethodManager.RESULT_SHOWN ->
                            imm.toggleSoftInput(0, 0)
                    }
                }
            })
    }
}
