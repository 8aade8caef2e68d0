/*
 * Holds name and address strings; neither has a default, so both must be passed.
 */
package com.pribetix.emergency.model

data class ConnectEquipment(
    var name:String,
    var address:String
) {
}
