package com.pribetix.emergency.activity.chat

import luyao.util.ktx.ext.permission.PermissionRequest

/**
 * Same shape as ActionRunner: calling the instance forwards to callback.retryRequestPermissions() once per call.
 */
private class NestedActionRunner(private val callback: PermissionRequest) {

    operator fun invoke() {
        callback.retryRequestPermissions()
    }
}
