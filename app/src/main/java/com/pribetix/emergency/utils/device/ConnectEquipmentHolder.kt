/*
 * Holds the currently connected equipment in one process-wide field. Each non-null assignment
 * sends a broadcast with the change action, and receivers can then read the new value from here;
 * setting it to null sends nothing.
 */
package com.pribetix.emergency.utils.device

import android.content.Intent
import com.pribetix.emergency.model.ConnectEquipment
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants

object ConnectEquipmentHolder {
    var connectEquipment: ConnectEquipment? = null
        set(value) {
            field = value
            if (value != null) {
                val action = AppConstants.broadcastConnectEquipmentChange
                ResourceUtils.getContext().sendBroadcast(Intent(action))
            }
        }
}
