@file:JvmName("ExtensionFormsKt")

package com.pribetix.emergency.utils.extension

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.DrawableRes

// The extensions of this package in the other call forms callers use: plain functions taking the
// receiver as first argument, and extensions of the plain formatters.

fun getStatusBarHeight(context: Context): Int = context.statusBarHeight

@JvmName("statusBarHeightOf")
fun Context.getStatusBarHeight(): Int = statusBarHeight

@JvmName("hideSoftInputOf")
fun hideSoftInput(activity: Activity) = activity.hideSoftInput()

@JvmName("setBackgroundResourceWithPaddingOf")
fun setBackgroundResourceWithPadding(view: View, @DrawableRes resId: Int) = view.setBackgroundResourceWithPadding(resId)

suspend fun isOnline(context: Context): Boolean = context.isOnline()

@JvmName("formatChatTimeOf")
fun Long.formatChatTime(): String = formatChatTime(this)

@JvmName("formatFileSizeOf")
fun Long.formatFileSize(): String = formatFileSize(this)

@JvmName("formatDurationOf")
fun Long.formatDuration(): String = formatDuration(this)
