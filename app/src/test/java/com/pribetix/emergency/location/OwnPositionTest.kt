/*
 * Checks that platform GPS fixes become the app's own position: LocationHelper's current
 * coordinate and list of coordinates, one location-change broadcast per fix, the tab's speed and
 * coordinate text, the own marker, the camera and a track line. Fixes go through
 * LocationTests.fix, one second apart, after the tab is open. The second test turns location off
 * first and expects the settings screen and no position.
 */
package com.pribetix.emergency.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.widget.TextView
import com.baidu.mapapi.map.Polyline
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.LocationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the platform's fixes become the own position, the track and bc_location_change. */
@RunWith(RobolectricTestRunner::class)
class OwnPositionTest {
    @Before
    fun setUp() = LocationTests.reset()

    @Test
    fun fixesBecomeTheOwnPositionTrackAndScreenText() {
        val main = LocationTests.startMainOnLocationTab()
        // Counts broadcastLocationChange deliveries from this point on.
        var told = 0
        TestApp.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                told++
            }
        }, IntentFilter(AppConstants.broadcastLocationChange))

        LocationTests.fix(39.90, 116.40, speedMs = 2f)
        LocationTests.fix(39.91, 116.41, speedMs = 1f)
        LocationTests.fix(39.92, 116.42, speedMs = 5f)

        // Speeds arrive in m/s and are kept in km/h.
        assertEquals(Coordinate(39.92, 116.42, 18f, 3000L), LocationHelper.coordinate)
        // 5 m/s × 3.6 = 18 km/h, and the time 3000 is the third fix at 3 × 1000 ms; the list keeps
        // all three fixes in arrival order.
        assertEquals(listOf(39.90, 39.91, 39.92), LocationHelper.coordinates.map { it.lat })
        // Three fixes, three broadcasts.
        assertEquals(3, told)

        val tab = LocationTests.locationTab(main).requireView()
        assertEquals("18.0 km/h", tab.findViewById<TextView>(R.id.tv_speed).text.toString())
        assertEquals("116.42°E\n39.92°N", tab.findViewById<TextView>(R.id.tv_location).text.toString())
        val map = LocationTests.map(tab)
        // The own marker follows the fixes; the camera went to the first fix only.
        assertEquals(R.drawable.mine, LocationTests.markersAt(map, 39.92, 116.42).single().icon.resourceId)
        // The camera stays on the first fix, 39.90, at zoom 18, while the own marker has moved on
        // to 39.92.
        assertEquals(39.90, map.mapStatus.target.latitude, 1e-9)
        assertEquals(18f, map.mapStatus.zoom)
        // The track: a line through the three points and its head on the first.
        val track = map.overlays.filterIsInstance<Polyline>().single()
        // The track runs through all three fixes in order and carries a texture bitmap.
        assertEquals(listOf(116.40, 116.41, 116.42), track.points.map { it.longitude })
        assertNotNull("the track's texture, assets/arrow.png", track.customTexture.bitmap)
        // The track's head marker sits on the first point with the mydirect icon.
        assertEquals(R.drawable.mydirect, LocationTests.markersAt(map, 39.90, 116.40).single().icon.resourceId)
    }

    @Test
    fun withLocationOffTheSettingsOpenAndNoPositionIsMade() {
        shadowOf(LocationTests.locationManager).setLocationEnabled(false)
        LocationTests.startMainOnLocationTab()

        // With location disabled, the tab opens the location source settings and no coordinate is
        // ever set.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        assertNull(LocationHelper.coordinate)
    }
}
