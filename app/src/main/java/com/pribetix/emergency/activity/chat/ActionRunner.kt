package com.pribetix.emergency.activity.chat

import luyao.util.ktx.ext.permission.PermissionRequest

/**
 * Wraps the callback so it can be invoked like a function; each call runs callback.retryRequestPermissions() once.
 */
private class ActionRunner(private val callback: PermissionRequest) {

    operator fun invoke() {
        callback.retryRequestPermissions()
    }
}
