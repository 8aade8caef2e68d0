/*
 * Drives the location search screen under Robolectric. One test opens it from the main screen's
 * location tab after faking the own position; the other starts it directly with a point in the
 * intent extras. Every check reads the same map through LocationTests helpers and the tv_latlong
 * label. A single search-icon marker stands for the chosen point, so taps, POI taps and typed
 * coordinates must move that marker rather than add new ones. LocationTests.reset runs before each
 * test so no faked position or map state carries over.
 */
package com.pribetix.emergency.location

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.location.SearchLocationActivity
import com.pribetix.emergency.utils.chat.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: a point from the extras, a map tap, a POI tap or typed coordinates is marked and printed. */
@RunWith(RobolectricTestRunner::class)
class SearchLocationTest {
    @Before
    fun setUp() = LocationTests.reset()

    /**
     * single fails when there is no chosen marker or more than one, so each call also proves that
     * a new point replaced the old one instead of adding a second marker.
     */
    private fun chosen(map: BaiduMap) = LocationTests.markers(map).single { it.icon.resourceId == R.mipmap.icon_location_search }

    @Test
    fun tapsAndTypedCoordinatesMoveTheChosenPoint() {
        val main = LocationTests.startMainOnLocationTab()
        // The own position is faked before the search screen opens, so the screen starts with it
        // and marks it with the user icon at 22.5, 114.0.
        LocationTests.fix(22.5, 114.0)
        LocationTests.locationTab(main).requireView().findViewById<View>(R.id.fl_search).performClick()
        // The screen is built from the intent the tab's search button started, so it sees exactly
        // the extras the tab sent, here none.
        val screen = Robolectric.buildActivity(SearchLocationActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val map = LocationTests.map(screen.window.decorView)
        val text = screen.findViewById<TextView>(R.id.tv_latlong)
        // Without extras only the own position is marked.
        assertEquals(R.mipmap.icon_location_user, LocationTests.markersAt(map, 22.5, 114.0).single().icon.resourceId)
        assertEquals(1, LocationTests.markers(map).size)

        map.onMapClickListener.onMapClick(LatLng(31.2304167, 121.4737))
        // The label rounds to six decimals: 31.2304167 becomes 31.230417, and 121.4737 is padded
        // to 121.473700, with two carriage returns between the halves.
        assertEquals("31.230417°N \r\r 121.473700°E", text.text.toString())
        val marker = chosen(map)
        assertEquals(LatLng(31.2304167, 121.4737), marker.position)
        // A tap also centres the map on the point, not only marks it.
        assertEquals(LatLng(31.2304167, 121.4737), map.mapStatus.target)

        // A POI tap is handled like a plain tap: the chosen marker moves to the POI's position.
        map.onMapClickListener.onMapPoiClick(MapPoi("外滩", LatLng(31.24, 121.49)))
        assertEquals(LatLng(31.24, 121.49), chosen(map).position)

        screen.findViewById<EditText>(R.id.ed_latitude).setText("23.1")
        screen.findViewById<EditText>(R.id.ed_longitude).setText("113.25")
        // The search button reads both fields together, so 23.1 and 113.25 give the point and the
        // label 23.100000°N and 113.250000°E.
        screen.findViewById<View>(R.id.fl_search).performClick()
        assertEquals(LatLng(23.1, 113.25), chosen(map).position)
        assertEquals("23.100000°N \r\r 113.250000°E", text.text.toString())

        screen.findViewById<EditText>(R.id.ed_latitude).setText("-33.5")
        // Only the latitude changed, yet the search action on the longitude field still reads both
        // fields: it keeps 113.25 and takes the negative latitude.
        screen.findViewById<EditText>(R.id.ed_longitude).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(LatLng(-33.5, 113.25), chosen(map).position)
        // This is the same marker object as after the first tap, so each new point moves the
        // existing marker instead of creating one.
        assertEquals(marker, chosen(map))
        // Text that is no number yet (a lone minus, a lone dot) leaves the point where it was.
        screen.findViewById<EditText>(R.id.ed_latitude).setText("-")
        screen.findViewById<View>(R.id.fl_search).performClick()
        screen.findViewById<EditText>(R.id.ed_latitude).setText("22.5")
        screen.findViewById<EditText>(R.id.ed_longitude).setText(".")
        screen.findViewById<EditText>(R.id.ed_longitude).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Both attempts were rejected, so the point is still the last valid one, -33.5, 113.25.
        assertEquals(LatLng(-33.5, 113.25), chosen(map).position)

        // Picking the 3D entry in the map-type chooser turns on building display, and the chooser
        // is closed afterwards.
        LocationTests.pickMapType(screen.findViewById(R.id.fl_map_type), R.id.ll_3d).dismiss()
        assertEquals(true, map.isBuildingsEnabled)
    }

    @Test
    fun aSharedPointFromTheExtrasIsShownAtOnce() {
        TestApp.loggedIn()
        // The screen is started directly here, not through the main screen, so the login state is
        // set up by hand first; the point travels as two double extras.
        val intent = Intent(TestApp.app, SearchLocationActivity::class.java)
            .putExtra(AppConstants.keyLatitude, 39.9).putExtra(AppConstants.keyLongitude, 116.4)
        val screen = Robolectric.buildActivity(SearchLocationActivity::class.java, intent).setup().get()
        val map = LocationTests.map(screen.window.decorView)

        // The chosen marker is already placed after setup, with no tap needed.
        assertEquals(LatLng(39.9, 116.4), chosen(map).position)
        assertEquals("39.900000°N \r\r 116.400000°E", screen.findViewById<TextView>(R.id.tv_latlong).text.toString())
    }
}
