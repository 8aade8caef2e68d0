package com.pribetix.emergency.activity.chat

import luyao.util.ktx.ext.permission.PermissionRequest

/**
 * Lambda that calls retryRequestPermissions() on the captured callback.
 */
class PermissionCallbackRunner(private val callback: PermissionRequest) : () -> Unit {
    /**
     * Calls retryRequestPermissions() on the captured callback every time it is invoked, with no guard against repeated
     * calls.
     */
    override fun invoke() {
        callback.retryRequestPermissions()
    }
}
