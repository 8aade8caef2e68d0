/*
 * ObjectBox entity for one position sample: lat/lng, angle, speed, send time in milliseconds, sole
 * and name; md5 cannot be reassigned after construction.
 */
package com.pribetix.emergency.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Location(
        @Id
        var id: Long = 0,
        var lat: Double = 0.0,
        var lng: Double = 0.0,
        val md5: String = "",
        var sole: String = "",
        var angle: Int = 0,
        var sendTimeMills: Long = 0,
        var name: String = "",
        var speed: Float = 0f

)
