package com.pribetix.emergency.activity.chat

import luyao.util.ktx.a.l.c_2

/**
 * Wraps the callback so it can be invoked like a function; each call runs callback.a() once.
 */
private class ActionRunner(private val callback: c_2) {

    operator fun invoke() {
        callback.a()
    }
}
