/*
 * Drives the location tab of the main screen under Robolectric: its markers for other users, the
 * marker click listener, the zoom, my-location and map-type buttons, the entries for search and
 * equipment scan, the map's release and the compass. Users appear through userAt, which stores a
 * position and broadcasts the sole; every marker check depends on that. Started activities are
 * popped one by one from the main activity's shadow in launch order. Two tests build MainActivity
 * by hand: one to run it down to destroy, one to add an orientation sensor after create and before
 * the remaining lifecycle steps.
 */
package com.pribetix.emergency.location

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.equipment.ScanEquipmentActivity
import com.pribetix.emergency.activity.location.FriendLocationActivity
import com.pribetix.emergency.activity.location.SearchLocationActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.Location
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** Job 2: the location tab shows the other users, opens a friend's track, the search and the equipment scan. */
@RunWith(RobolectricTestRunner::class)
class LocationTabTest {
    @Before
    fun setUp() = LocationTests.reset()

    /**
     * Stamps the position with the current time, broadcasts the sole and idles, so the tab has
     * redrawn before the caller reads its markers.
     */
    private fun userAt(sole: String, name: String, lat: Double, lng: Double) {
        ObjectBox.boxStore.boxFor<Location>().put(
            Location(lat = lat, lng = lng, sole = sole, name = name, sendTimeMills = System.currentTimeMillis())
        )
        TestApp.app.sendBroadcast(Intent(AppConstants.broadcastUserLocationChange).putExtra(AppConstants.keySole, sole))
        LocationTests.idle()
    }

    @Test
    fun otherUsersAreShownAndTappedAndTheEntriesOpen() {
        val main = LocationTests.startMainOnLocationTab()
        // The relation's sole is derived from both soles; status levelCodeTwo makes Bob a friend,
        // while Eve gets no relation.
        val relation = DeviceIdGenerator.hashSortedPair("bob-sole", LocationTests.SELF)
        ObjectBox.boxStore.boxFor<FriendRelation>().put(
            FriendRelation(sole = relation, owners = LocationTests.SELF, senderSole = LocationTests.SELF,
                receiverSole = "bob-sole", status = AppConstants.levelCodeTwo)
        )
        userAt("bob-sole", "Bob", 31.0, 121.0)
        userAt("eve-sole", "Eve", 30.0, 120.0)
        val tab = LocationTests.locationTab(main).requireView()
        val map = LocationTests.map(tab)

        // Each user: an arrow and a label with the name.
        val bob = LocationTests.markersAt(map, 31.0, 121.0)
        // Two markers share each position: index 0 carries the arrow drawable and index 1 a view
        // holding the name, and the test relies on that order in the overlay list.
        assertEquals(2, bob.size)
        assertEquals(R.drawable.other, bob[0].icon.resourceId)
        assertEquals("Bob", bob[1].icon.view.findViewById<TextView>(R.id.tv_name).text.toString())

        // A friend's marker opens the friend's track; another user's gives a toast.
        map.onMarkerClickListener.onMarkerClick(bob[1])
        val friend = shadowOf(main).nextStartedActivity
        assertEquals(FriendLocationActivity::class.java.name, friend.component!!.className)
        assertEquals("bob-sole", friend.getStringExtra(AppConstants.keySole))
        map.onMarkerClickListener.onMarkerClick(LocationTests.markersAt(map, 30.0, 120.0)[0])
        // For Eve nothing starts, so nextStartedActivity is null, and the latest toast carries the
        // notFriendAddInfo text.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(TestApp.app.getString(R.string.notFriendAddInfo), ShadowToast.getTextOfLatestToast())

        // A user who moves keeps his markers; one who leaves loses them.
        userAt("bob-sole", "Bob", 31.5, 121.5)
        // The lists are compared element by element, and they are the same Marker objects, so a
        // move repositions the existing markers instead of replacing them.
        assertEquals(bob, LocationTests.markersAt(map, 31.5, 121.5))
        // The exit broadcast names only the sole, and after idling no marker stays at Eve's
        // position.
        TestApp.app.sendBroadcast(Intent(AppConstants.broadcastUserLocationExit).putExtra(AppConstants.keySole, "eve-sole"))
        LocationTests.idle()
        assertTrue(LocationTests.markersAt(map, 30.0, 120.0).isEmpty())

        tab.findViewById<View>(R.id.fl_search).performClick()
        assertEquals(SearchLocationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tab.findViewById<View>(R.id.ll_connect_equipment).performClick()
        val scan = shadowOf(main).nextStartedActivity
        assertEquals(ScanEquipmentActivity::class.java.name, scan.component!!.className)
        // The scan screen learns where it was opened from through the keyScanEquipmentFromWhere
        // extra.
        assertEquals(AppConstants.scanEquipmentFromMain, scan.getStringExtra(AppConstants.keyScanEquipmentFromWhere))
    }

    @Test
    fun zoomMyLocationAndMapType() {
        val main = LocationTests.startMainOnLocationTab()
        val tab = LocationTests.locationTab(main).requireView()
        val map = LocationTests.map(tab)
        val zoom = map.mapStatus.zoom
        tab.findViewById<View>(R.id.fl_amplification).performClick()
        // Each zoom button changes the level by exactly one, so one in and one out return to the
        // start.
        assertEquals(zoom + 1, map.mapStatus.zoom)
        tab.findViewById<View>(R.id.fl_shrink).performClick()
        assertEquals(zoom, map.mapStatus.zoom)

        // Without a fix "my location" leaves the map; after the user pans away it brings him back.
        val home = map.mapStatus.target
        // Before any fix the button leaves the target where it was.
        tab.findViewById<View>(R.id.fl_my_location).performClick()
        assertEquals(home, map.mapStatus.target)
        LocationTests.fix(22.5, 114.0)
        // The camera is panned back to the old target so that the second press, not the fix, is
        // what moves it to 22.5.
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(home))
        tab.findViewById<View>(R.id.fl_my_location).performClick()
        assertEquals(22.5, map.mapStatus.target.latitude, 1e-9)

        val button = tab.findViewById<View>(R.id.fl_map_type)
        LocationTests.pickMapType(button, R.id.ll_satellite).dismiss()
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.mapType)
        LocationTests.pickMapType(button, R.id.ll_build).dismiss()
        // The building choice keeps the normal map type but enables buildings and tilts the view
        // to an overlook of -40.
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.mapType)
        assertTrue(map.isBuildingsEnabled)
        assertEquals(-40f, map.mapStatus.overlook)
    }

    @Test
    fun leavingTheMainScreenReleasesTheMap() {
        LocationTests.login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.ll_location).performClick()
        LocationTests.idle()
        val mapView = LocationTests.locationTab(controller.get()).requireView().findViewById<MapView>(R.id.baidu_map)
        // Running pause, stop and destroy must leave the tab's MapView destroyed.
        controller.pause().stop().destroy()
        assertTrue(mapView.isDestroyed)
    }

    @Test
    fun theCompassTurnsTheOwnMarkerAndNamesTheDirection() {
        LocationTests.login()
        // Only create runs here; the orientation sensor is added to the shadow SensorManager
        // before start, postCreate, resume and visible.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val sensors = controller.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        shadowOf(sensors).addSensor(compass)
        val main = controller.start().postCreate(null).resume().visible().get()
        LocationTests.fix(30.0, 120.0)
        val tab = LocationTests.locationTab(main).requireView()
        val own = LocationTests.markersAt(LocationTests.map(tab), 30.0, 120.0).single()
        // Sends an orientation event whose first value is the heading in degrees; the timestamp is
        // fixed at 1.
        fun heading(degrees: Float) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(compass).setValues(floatArrayOf(degrees, 0f, 0f)).setTimestamp(1).build()
            )
        }
        val direction = tab.findViewById<TextView>(R.id.tv_orientation)

        // Heading 95 reads as east and turns the own marker to 85, that is 180 minus the heading;
        // heading 300 gives north-west and 180 - 300 = -120.
        heading(95f)
        assertEquals(TestApp.app.getString(R.string.east), direction.text.toString())
        assertEquals(85f, own.rotate)
        // A turn of a degree or less is ignored.
        heading(96.5f)
        assertEquals(85f, own.rotate)
        heading(300f)
        assertEquals(TestApp.app.getString(R.string.northWest), direction.text.toString())
        assertEquals(-120f, own.rotate)
    }
}
