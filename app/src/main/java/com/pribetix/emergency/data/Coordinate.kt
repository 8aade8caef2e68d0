/*
 * Holds one location fix: mutable position and speed, with a read-only timestamp.
 */
package com.pribetix.emergency.data

data class Coordinate(
    var lat: Double,         //纬度
    var lng: Double,         //经度
    var speed: Float,       //速度
    val time: Long
)
