/*
 * Holds the two doubles lat and lng, both zero unless given.
 */
package com.pribetix.emergency.model

data class ChatLocation(
    var lat:Double=0.0,
    var lng:Double=0.0
){}
