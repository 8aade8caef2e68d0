/*
 * Checks whether a location provider is on, opens the system location settings, and keeps the last
 * coordinate and a coordinate list that other code fills and reads.
 */
package com.pribetix.emergency.utils.device

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.utils.ResourceUtils
import luyao.util.ktx.ext.locationManager

object LocationHelper {
    val coordinates = mutableListOf<Coordinate>()

    /**
     * The getter gets another JVM name because its default name, getCoordinate, would clash with
     * the function of that name below.
     */
    @get:JvmName("coordinateValue")
    var coordinate: Coordinate? = null

    fun isLocationEnabled(): Boolean {
        val context: Context? = ResourceUtils.getContext()
        val locationManager: LocationManager? = context?.let { it.locationManager }

        val networkEnable = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ?: false

        val gpsEnable = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false

        // Either provider is enough; a missing context or LocationManager counts as disabled.
        return networkEnable || gpsEnable
    }

    fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        ResourceUtils.getContext()?.startActivity(intent.apply {
            // The new-task flag lets startActivity run from a context that is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    fun getCoordinate(): Coordinate? = coordinate
}
