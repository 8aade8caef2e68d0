/*
 * Checks the friend-track screen under Robolectric. The friend, the friendship and the friend's
 * positions are put into ObjectBox, and each position is announced with the user-location-change
 * broadcast, after which the main looper is idled. Tapping the friend's marker on the location tab
 * records an intent, and that intent is built into FriendLocationActivity, whose map overlays and
 * text views are then read. A later broadcast is checked against the same open screen, so each
 * step must store the row, send the broadcast and idle, in that order, before anything is
 * asserted.
 */
package com.pribetix.emergency.location

import android.content.Intent
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Polyline
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.location.FriendLocationActivity
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.Location
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import io.objectbox.kotlin.boxFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: a friend's stored track, opened from the friend's marker on the location tab. */
@RunWith(RobolectricTestRunner::class)
class FriendLocationTest {
    @Before
    fun setUp() = LocationTests.reset()

    /**
     * Stores one position for the fixed sole "bob-sole" with heading 90, then broadcasts only that
     * sole and idles the looper. The row is already stored when the broadcast goes out, and the
     * idle lets every receiver run before the caller asserts.
     */
    private fun friendAt(lat: Double, lng: Double, time: Long, speed: Float = 0f) {
        ObjectBox.boxStore.boxFor<Location>().put(
            Location(lat = lat, lng = lng, sole = "bob-sole", name = "Bob", sendTimeMills = time, speed = speed, angle = 90)
        )
        TestApp.app.sendBroadcast(Intent(AppConstants.broadcastUserLocationChange).putExtra(AppConstants.keySole, "bob-sole"))
        LocationTests.idle()
    }

    @Test
    fun theTrackWithItsEndsSpeedAndDistance() {
        val main = LocationTests.startMainOnLocationTab()
        // The own fix comes before any friend data, so the distance text has an own position to
        // measure from.
        LocationTests.fix(31.0, 121.0)
        ObjectBox.boxStore.boxFor<User>().put(User(userName = "Bob", sole = "bob-sole"))
        // The relation's sole is the sorted-pair hash of both soles, and status levelCodeTwo makes
        // Bob a friend; without this row the marker tap gives the not-a-friend toast (see
        // LocationTabTest) instead of opening the track.
        ObjectBox.boxStore.boxFor<FriendRelation>().put(
            FriendRelation(sole = DeviceIdGenerator.hashSortedPair("bob-sole", LocationTests.SELF), owners = LocationTests.SELF,
                senderSole = LocationTests.SELF, receiverSole = "bob-sole", status = AppConstants.levelCodeTwo)
        )
        // Stored out of order: the track follows the send time.
        friendAt(31.01, 121.01, 2000)
        // Stored with send times 2000, 1000 and 3000; only the third carries a speed, 12.5, which
        // the speed text must show.
        friendAt(31.00, 121.01, 1000)
        friendAt(31.02, 121.01, 3000, speed = 12.5f)
        val tabMap = LocationTests.map(LocationTests.locationTab(main).requireView())
        // The tap goes to a marker at the latest point, 31.02; the intent it started is taken from
        // the main activity's shadow and built into the screen, so the screen receives its extras.
        tabMap.onMarkerClickListener.onMarkerClick(LocationTests.markersAt(tabMap, 31.02, 121.01)[0])
        val screen = Robolectric.buildActivity(FriendLocationActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val map = LocationTests.map(screen.window.decorView)

        // single() fails if the screen drew more than one line, so exactly one track is expected.
        val track = map.overlays.filterIsInstance<Polyline>().single()
        // Sorted by send time, the latitudes come out as 31.00, 31.01, 31.02, not in the order
        // they were stored.
        assertEquals(listOf(31.00, 31.01, 31.02), track.points.map { it.latitude })
        // The earliest point gets the round launcher icon, the latest gets the small icon turned
        // by its stored angle 90, and the own position gets the arrow.
        assertEquals(R.mipmap.ic_launcher_round, LocationTests.markersAt(map, 31.00, 121.01).single().icon.resourceId)
        val latest = LocationTests.markersAt(map, 31.02, 121.01).single()
        assertEquals(R.mipmap.ic_small, latest.icon.resourceId)
        assertEquals(90f, latest.rotate)
        assertEquals(R.mipmap.current_arrow, LocationTests.markersAt(map, 31.0, 121.0).single().icon.resourceId)
        // Longitude comes first, then latitude on a second line; the speed keeps the stored 12.5
        // and adds km/h.
        assertEquals("121.01°E\n31.02°N", screen.findViewById<TextView>(R.id.tv_latlong).text.toString())
        assertEquals("12.5 km/h", screen.findViewById<TextView>(R.id.tv_speed).text.toString())
        // 0.02° north and 0.01° east of the own position at 31° N: about 2.42 km.
        val distance = screen.findViewById<TextView>(R.id.tv_line_distance).text.toString()
        // The text is whole metres with an "m" suffix; the 2400..2440 window leaves room around
        // the 2.42 km estimate.
        assertTrue(distance, distance.endsWith("m") && distance.dropLast(1).toInt() in 2400..2440)

        // A new position of the friend extends the track and moves the latest marker.
        friendAt(31.03, 121.01, 4000)
        // The Polyline and Marker captured before the broadcast now show the new point, so the
        // screen updates those same objects rather than drawing new ones.
        assertEquals(4, track.points.size)
        assertEquals(31.03, latest.position.latitude, 1e-9)
        assertEquals("121.01°E\n31.03°N", screen.findViewById<TextView>(R.id.tv_latlong).text.toString())

        // pickMapType opens the dialog a second time after the pick; dismiss closes that second
        // opening.
        LocationTests.pickMapType(screen.findViewById(R.id.fl_map_type), R.id.ll_map_satellite).dismiss()
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.mapType)
    }
}
