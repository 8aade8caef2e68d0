package com.pribetix.emergency.utils.extension

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.pribetix.emergency.utils.NetworkSettings
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * 获取状态栏高度
 */
inline val Context.statusBarHeight: Int
    get() {
        // If the "status_bar_height" dimension is absent, identifier is 0 and
        // getDimensionPixelSize throws.
        var identifier = resources.getIdentifier("status_bar_height","dimen","android")
        return resources.getDimensionPixelSize(identifier)
    }

/**
 * 判断网络状态
 */
suspend inline fun Context.isOnline(): Boolean{
    return GlobalScope.async {
        // The ping runs at most 2 seconds; exit status 0 means a reply came back, and the blocking
        // wait happens on GlobalScope.
        val p = Runtime.getRuntime().exec("ping -c 1 -w 2 " + NetworkSettings.address("114.114.114.114"))
        val status = p.waitFor()
        status == 0
    }.await()
}

/**
 * Registers a receiver for the app's own (and system) broadcasts: from API 33 a receiver must say
 * whether other apps may reach it (targetSdk 34 throws otherwise); this one is not exported.
 */
fun Context.registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(receiver, filter)
