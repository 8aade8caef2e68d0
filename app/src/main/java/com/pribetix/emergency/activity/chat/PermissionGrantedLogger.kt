package com.pribetix.emergency.activity.chat

import luyao.util.ktx.ext.logd

/**
 * Callback for the granted case of the Bluetooth scan permission check.
 */
val permissionGrantedLogger: () -> Unit = {
    "onGranted".logd("checkPermissionForBluetoothScan")
}
