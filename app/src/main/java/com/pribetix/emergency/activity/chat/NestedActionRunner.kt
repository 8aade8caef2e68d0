package com.pribetix.emergency.activity.chat

import luyao.util.ktx.a.l.c_2

/**
 * Same shape as ActionRunner: calling the instance forwards to callback.a() once per call.
 */
private class NestedActionRunner(private val callback: c_2) {

    operator fun invoke() {
        callback.a()
    }
}
