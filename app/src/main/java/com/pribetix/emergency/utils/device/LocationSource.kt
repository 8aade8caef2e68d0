package com.pribetix.emergency.utils.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.utils.chat.AppConstants

/**
 * The phone's own position: the platform LocationManager's GPS and network fixes become
 * LocationHelper.coordinate and the next point of LocationHelper.coordinates (the own track), the
 * screens are told with bc_location_change, and the position goes to the LAN service
 * (LocalBinder.sendLocation), which broadcasts it to the other phones. Started and stopped by the
 * location tab (LocationFragment) for as long as the main screen lives.
 */
object LocationSource : LocationListener {

    private var context: Context? = null

    /** Asked on every fix, because the service may be bound after the source starts. */
    private var binder: () -> CommunicationService.LocalBinder? = { null }

    @SuppressLint("MissingPermission")
    fun start(context: Context, binder: () -> CommunicationService.LocalBinder?) {
        this.context = context.applicationContext
        this.binder = binder
        // With location off, the user is sent to the system settings; the updates requested
        // below arrive once it is turned on.
        if (!LocationHelper.isLocationEnabled()) {
            LocationHelper.openLocationSettings()
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.allProviders.contains(it) }
            .forEach {
                try {
                    manager.requestLocationUpdates(it, 1000L, 0f, this, Looper.getMainLooper())
                } catch (e: SecurityException) {
                    // No location permission: the app runs without its own position.
                    e.printStackTrace()
                }
            }
    }

    fun stop() {
        context?.let { (it.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this) }
        context = null
        binder = { null }
    }

    override fun onLocationChanged(location: Location) {
        // The screens show the speed in km/h; the platform gives m/s.
        val coordinate = Coordinate(location.latitude, location.longitude, location.speed * 3.6f, location.time)
        LocationHelper.coordinate = coordinate
        LocationHelper.coordinates.add(coordinate)
        context?.sendBroadcast(Intent(AppConstants.broadcastLocationChange))
        // The service sends the bearing as the heading other phones rotate this phone's marker by.
        binder()?.sendLocation(coordinate.lat, coordinate.lng, location.bearing.toInt(), coordinate.speed)
    }

    // Abstract before API 30.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
}
