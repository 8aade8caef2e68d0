/*
 * Invoking this object only calls logd on "onGranted" with the bluetooth-scan label.
 */
package com.pribetix.emergency.activity.chat

import luyao.util.ktx.ext.logd

private object BluetoothScanPermissionCallback {

    operator fun invoke() {
        "onGranted".logd("checkPermissionForBluetoothScan")
    }
}
