package com.pribetix.emergency.activity.chat

import luyao.util.ktx.a.h

/**
 * Callback for the granted case of the Bluetooth scan permission check.
 */
val permissionGrantedLogger: () -> Unit = {
    h.a("onGranted", "checkPermissionForBluetoothScan")
}
