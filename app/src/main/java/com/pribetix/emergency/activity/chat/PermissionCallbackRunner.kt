package com.pribetix.emergency.activity.chat

import luyao.util.ktx.a.l.c_2

/**
 * Lambda that calls a() on the captured callback.
 */
class PermissionCallbackRunner(private val callback: c_2) : () -> Unit {
    /**
     * Calls a() on the captured callback every time it is invoked, with no guard against repeated
     * calls.
     */
    override fun invoke() {
        callback.a()
    }
}
