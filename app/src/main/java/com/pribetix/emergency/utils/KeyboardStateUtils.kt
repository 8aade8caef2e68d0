package com.pribetix.emergency.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver
import java.util.WeakHashMap

/**
 * Tells an activity when the soft keyboard's height changes (0 = hidden), measured from the part of
 * the window the keyboard leaves visible. Registering again for the same activity replaces the
 * earlier listener, so it may be called on every resume.
 */
object KeyboardStateUtils {

    interface OnKeyboardHeightChangedListener {
        fun onKeyboardHeightChanged(height: Int)
    }

    private val layoutListeners = WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>()

    fun register(activity: Activity, listener: OnKeyboardHeightChangedListener) {
        val root = activity.window.decorView
        layoutListeners.remove(activity)?.let { root.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        var lastHeight = -1
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val visible = Rect()
            root.getWindowVisibleDisplayFrame(visible)
            val height = (root.rootView.height - visible.bottom).coerceAtLeast(0)
            if (lastHeight != -1 && height != lastHeight) {
                listener.onKeyboardHeightChanged(height)
            }
            lastHeight = height
        }
        layoutListeners[activity] = layoutListener
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun unregister(activity: Activity) {
        layoutListeners.remove(activity)?.let {
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
    }
}
