package com.pribetix.emergency.location

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.pribetix.emergency.R
import com.pribetix.emergency.TestApp
import com.pribetix.emergency.activity.main.LocationFragment
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.utils.NetworkSettings
import com.pribetix.emergency.utils.device.LocationHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** What the location and map tests share: a clean own position, the main screen, fixes from the platform. */
object LocationTests {
    const val SELF = "self-sole"

    /** The own position lives in an object that outlasts one test: each test starts without one. */
    fun reset() {
        NetworkSettings.host = "127.0.0.1"
        LocationHelper.coordinates.clear()
        LocationHelper.coordinate = null
        fixSeconds = 0
    }

    val locationManager get() = TestApp.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Logged in, with location allowed. */
    fun login() {
        TestApp.loggedIn(sole = SELF)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Logged in, the main screen started and its location tab tapped. */
    fun startMainOnLocationTab(): MainActivity {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_location).performClick()
        idle()
        return main
    }

    fun locationTab(main: MainActivity): Fragment = main.supportFragmentManager.fragments.first { it is LocationFragment }

    private var fixSeconds = 0

    /** A GPS fix as the platform reports it; fixes are a second apart (the source asks for one a second). */
    fun fix(lat: Double, lng: Double, speedMs: Float = 0f, bearing: Float = 0f) {
        fixSeconds++
        val location = android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            speed = speedMs
            this.bearing = bearing
            time = fixSeconds * 1000L
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + fixSeconds * 1_000_000_000L
        }
        shadowOf(locationManager).simulateLocation(location)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper (and gives background threads a moment) until the condition holds, for at most 10 s;
     * with [advance] the looper's clock moves 200 ms a turn (map downloads step on it), else it stays.
     */
    fun waitFor(what: String, advance: Boolean = false, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS) else idle()
        }
    }

    /** The rows of a list, all laid out. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Opens the map-type dialog with [button], picks [row], and opens the dialog again. */
    fun pickMapType(button: View, row: Int): Dialog {
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(row).performClick()
        check(!dialog.isShowing) { "the dialog stays open" }
        button.performClick()
        return dialog
    }

    /** Of the dialog's (frame, text) rows, [chosen] alone has a background and its text alone [colour]. */
    fun assertHighlighted(dialog: Dialog, rows: List<Pair<Int, Int>>, chosen: Pair<Int, Int>, colour: Int) {
        rows.forEach { (frame, text) ->
            assertEquals("background of row $frame", frame == chosen.first, dialog.findViewById<View>(frame).background != null)
            assertEquals("colour of text $text", text == chosen.second, dialog.findViewById<TextView>(text).currentTextColor == colour)
        }
        dialog.dismiss()
    }

    fun text(row: View, id: Int = R.id.tv_name) = row.findViewById<TextView>(id).text.toString()

    fun map(root: View): BaiduMap = root.findViewById<MapView>(R.id.baidu_map).map

    fun markers(map: BaiduMap) = map.overlays.filterIsInstance<Marker>()

    fun markersAt(map: BaiduMap, lat: Double, lng: Double) =
        markers(map).filter { it.position.latitude == lat && it.position.longitude == lng }
}
