/*
 * Shows a map with two markers: the user's own position and a separately chosen point. The user's
 * position is read from the LocationHelper singleton at setup, on each location-change broadcast
 * and on each orientation reading, and the phone's heading rotates that marker. The chosen point
 * can come from the launching intent, a tap on the map or a POI, or typed latitude and longitude.
 * Every one of those paths ends in showLocation, which moves the chosen marker, pans the map and
 * prints the coordinates. A bottom dialog switches between 2D, 3D and satellite views. Listeners
 * are set and cleared in bindListeners/unbindListeners, the sensor in onStart/onStop, and the
 * MapView receives the activity's lifecycle calls.
 */
package com.pribetix.emergency.activity.location

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.LocationHelper
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.hideSoftInput
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding

import java.text.DecimalFormat
import kotlin.math.abs

class SearchLocationActivity : NoToolbarActivity(),
    View.OnClickListener,
    SensorEventListener,
    TextView.OnEditorActionListener,
    BaiduMap.OnMapClickListener {

    /**
     * Returns the layout resource id used for this screen.
     */
    override fun getLayoutId(): Int = R.layout.activity_search_location

    /**
     * Read from the launching intent in initViews with 0.0 as the default; initData treats a value
     * of exactly 0.0 in either field as no input, so such a point is not shown.
     */
    private var initialLatitude: Double = 0.0
    private var initialLongitude: Double = 0.0
    /**
     * Last accepted compass heading in whole degrees, taken from the orientation sensor and used
     * to rotate the user's marker.
     */
    private var heading: Int = 0

    /**
     * Both markers are created on first use and afterwards only moved, so at most one of each is
     * ever on the map.
     */
    private var locationMarker: Marker? = null
    private var selectedMarker: Marker? = null

    /**
     * Ensures the camera jumps to the user's position only for the first non-null coordinate;
     * later updates move the marker but leave the view where the user put it.
     */
    private var isFirstLocate: Boolean = true

    /**
     * Six decimal places, e.g. 31.2304167 is printed as 31.230417.
     */
    private val coordinateFormat = DecimalFormat("0.000000")

    /**
     * The broadcast carries no coordinate itself; on the matching action the latest value is
     * pulled from LocationHelper and passed to moveToCoordinate, which ignores null.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                intent != null &&
                    intent.action == AppConstants.broadcastLocationChange ->
                    moveToCoordinate(LocationHelper.getCoordinate())
            }
        }
    }

    override fun initData() {
        super.initData()

        ImmersionBar.with(this)
            .statusBarColorInt(Color.parseColor("#7BA9D0"))
            .autoStatusBarDarkModeEnable(true, 0.2f)
            .init()

        // Despite the name, this configures the map controls and places the user's marker if a
        // position is already known.
        createLoadingDialog()

        // Only runs if initViews has already filled these fields; otherwise both are still 0.0 and
        // no chosen point is shown.
        if (initialLatitude != 0.0 && initialLongitude != 0.0) {
            showLocation(LatLng(initialLatitude, initialLongitude))
        }
    }

    override fun initViews() {
        super.initViews()

        initialLatitude =
            intent.getDoubleExtra(AppConstants.keyLatitude, 0.0)
        initialLongitude =
            intent.getDoubleExtra(AppConstants.keyLongitude, 0.0)
    }

    /**
     * Both coordinate fields share onEditorAction, and map and POI taps go to
     * onMapClick/onMapPoiClick.
     */
    override fun bindListeners() {
        super.bindListeners()
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_search).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_my_location).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_amplification).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_shrink).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_map_type).setOnClickListener(this)
        findViewById<EditText>(R.id.ed_longitude).setOnEditorActionListener(this)
        findViewById<EditText>(R.id.ed_latitude).setOnEditorActionListener(this)

        // Paired with unregisterLocationReceiver in unbindListeners. Android throws
        // IllegalArgumentException when a receiver that is not registered is unregistered, so the
        // two calls must stay balanced.
        registerLocationReceiver()

        findViewById<MapView>(R.id.baidu_map).map.setOnMapClickListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_search).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_my_location).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_amplification).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_shrink).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_map_type).setOnClickListener(null)
        findViewById<EditText>(R.id.ed_longitude).setOnEditorActionListener(null)
        findViewById<EditText>(R.id.ed_latitude).setOnEditorActionListener(null)

        unregisterLocationReceiver()

        findViewById<MapView>(R.id.baidu_map).map.setOnMapClickListener(null)
    }

    /**
     * The orientation listener is active only between onStart and onStop, so the marker stops
     * rotating while the screen is hidden.
     */
    override fun onStart() {
        super.onStart()
        registerSensor()
    }

    override fun onStop() {
        super.onStop()
        unregisterSensor()
    }

    /**
     * The MapView is sent the activity's resume and pause calls. Zoom controls are hidden again
     * each time, because custom zoom buttons are used instead.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.baidu_map).onResume()
        findViewById<MapView>(R.id.baidu_map).showZoomControls(false)
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.baidu_map).onPause()
        findViewById<MapView>(R.id.baidu_map).showZoomControls(false)

    }

    /**
     * Handles both the screen buttons and the map-type dialog rows, because showMapTypeDialog
     * points the dialog rows at this same listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_back -> {
                onBackPressed()
            }
            // Does nothing until LocationHelper has a coordinate; it zooms to level 18, the same
            // level the first automatic locate uses.
            R.id.fl_my_location -> {
                LocationHelper.getCoordinate()?.let {
                    findViewById<MapView>(R.id.baidu_map).map
                        .animateMapStatus(
                            MapStatusUpdateFactory.newLatLngZoom(
                                LatLng(
                                    it.lat,
                                    it.lng
                                ), 18f
                            )
                        )
                }
            }
            // Runs only when both fields hold a number; if either is empty or holds other text the
            // tap is ignored.
            R.id.fl_search -> {
                when {
                    findViewById<EditText>(R.id.ed_latitude).text.toString().toDoubleOrNull() != null &&
                        findViewById<EditText>(R.id.ed_longitude).text.toString().toDoubleOrNull() != null -> {
                        val latitude = findViewById<EditText>(R.id.ed_latitude).text.toString().toDouble()
                        val longitude = findViewById<EditText>(R.id.ed_longitude).text.toString().toDouble()

                        showLocation(LatLng(latitude, longitude))

                        // The keyboard is closed only after a successful search.
                        hideSoftInput(this)
                    }
                }
            }
            R.id.fl_amplification -> {
                findViewById<MapView>(R.id.baidu_map).map
                    .animateMapStatus(MapStatusUpdateFactory.zoomIn())
            }
            R.id.fl_shrink -> {
                findViewById<MapView>(R.id.baidu_map).map
                    .animateMapStatus(MapStatusUpdateFactory.zoomOut())
            }
            R.id.fl_map_type -> {
                showMapTypeDialog()
            }
            // Changes only the map type. Tilt and buildings left over from an earlier 3D choice
            // remain, but updateMapTypeButtons checks satellite first, so the satellite row is
            // highlighted.
            R.id.ll_satellite -> {
                findViewById<MapView>(R.id.baidu_map).map.apply {
                    mapType = BaiduMap.MAP_TYPE_SATELLITE
                }

                mapTypeDialog?.dismiss()
            }
            // 3D uses the normal map with the camera tilted to -40 and buildings enabled.
            // updateMapTypeButtons reads the buildings flag to recognise this state.
            R.id.ll_3d -> {
                findViewById<MapView>(R.id.baidu_map).map.mapType = BaiduMap.MAP_TYPE_NORMAL
                findViewById<MapView>(R.id.baidu_map).map
                    .animateMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                            MapStatus.Builder().overlook(-40f).build()
                        )
                    )

                findViewById<MapView>(R.id.baidu_map).map
                    .apply {
                        isBuildingsEnabled = true
                    }

                mapTypeDialog?.dismiss()
            }
            // 2D undoes both parts of the 3D setting: tilt goes back to 0 and buildings are turned
            // off.
            R.id.ll_2d -> {
                findViewById<MapView>(R.id.baidu_map).map.mapType = BaiduMap.MAP_TYPE_NORMAL
                findViewById<MapView>(R.id.baidu_map).map
                    .animateMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                            MapStatus.Builder().overlook(0f).build()
                        )
                    )

                findViewById<MapView>(R.id.baidu_map).map
                    .apply {
                        isBuildingsEnabled = false
                    }

                mapTypeDialog?.dismiss()
            }
        }
    }

    /**
     * A tap anywhere on the map becomes the chosen point; a null coordinate is ignored.
     */
    override fun onMapClick(coordinate: LatLng?) {
        coordinate?.let {
            showLocation(it)
        }
    }

    /**
     * A POI tap is handled like a map tap, using the POI's position, and always returns true.
     */
    override fun onMapPoiClick(poi: MapPoi?): Boolean {
        poi?.let {
            showLocation(it.position)
        }
        return true
    }

    /**
     * Only the IME search action is handled. After a successful search it returns false, so the
     * event is not reported as consumed. A field that is empty or holds no number, or any other
     * action, returns true, which consumes the action without doing anything.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_SEARCH -> {
                when {
                    findViewById<EditText>(R.id.ed_latitude).text.toString().toDoubleOrNull() != null &&
                        findViewById<EditText>(R.id.ed_longitude).text.toString().toDoubleOrNull() != null -> {
                        val latitude = findViewById<EditText>(R.id.ed_latitude).text.toString().toDouble()
                        val longitude = findViewById<EditText>(R.id.ed_longitude).text.toString().toDouble()

                        showLocation(LatLng(latitude, longitude))

                        hideSoftInput(this)
                        return false
                    }
                    else -> return true
                }
            }
            else -> return true
        }
    }

    /**
     * Turns off the built-in location layer, zoom and scale controls, compass, buildings and
     * rotation gestures. The map therefore starts in the 2D state the dialog expects and always
     * faces north.
     */
    private fun createLoadingDialog() {
        findViewById<MapView>(R.id.baidu_map).map.apply {
            isMyLocationEnabled = false
        }

        findViewById<MapView>(R.id.baidu_map).showZoomControls(false)
        findViewById<MapView>(R.id.baidu_map).showScaleControl(false)

        findViewById<MapView>(R.id.baidu_map).map.apply {
            setCompassEnable(false)
        }

        findViewById<MapView>(R.id.baidu_map).map.apply {
            isBuildingsEnabled = false
        }

        findViewById<MapView>(R.id.baidu_map).map.apply {
            uiSettings.isRotateGesturesEnabled = false
        }

        // Runs the first locate now if a coordinate is already known; otherwise the first location
        // broadcast does it.
        moveToCoordinate(LocationHelper.getCoordinate())
    }

    private fun registerLocationReceiver() {
        registerReceiver(
            locationReceiver, IntentFilter(AppConstants.broadcastLocationChange)
        )
    }

    private fun unregisterLocationReceiver() {
        unregisterReceiver(locationReceiver)
    }

    /**
     * A null coordinate is ignored. A non-null one always updates the marker, but only the first
     * one moves the camera, zooming to level 18.
     */
    private fun moveToCoordinate(coordinate: Coordinate?) {
        coordinate?.let {
            updateMarker(it)

            if (isFirstLocate) {
                // Cleared before the animation starts, so later broadcasts never re-centre the
                // map.
                isFirstLocate = false
                findViewById<MapView>(R.id.baidu_map).map
                    .animateMapStatus(
                        MapStatusUpdateFactory.newLatLngZoom(
                            LatLng(
                                it.lat,
                                it.lng
                            ), 18f
                        )
                    )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gives the MapView the saved state so it can restore itself; onSaveInstanceState below
        // writes that state.
        findViewById<MapView>(R.id.baidu_map).onCreate(this, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        findViewById<MapView>(R.id.baidu_map).onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The MapView is destroyed together with the activity; it must not be used after this.
        findViewById<MapView>(R.id.baidu_map).onDestroy()
    }

    /**
     * values[0] is the azimuth in degrees and is truncated to an int. A change of one degree or
     * less is ignored. For example, with heading 90, a reading of 91.7 gives 91, a difference of
     * 1, so nothing happens. A reading of 92.3 gives 92, a difference of 2, so heading becomes 92
     * and the marker is redrawn, but only if a coordinate is known.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (abs(heading - event.values[0].toInt()) > 1) {
            heading = event.values[0].toInt()
            LocationHelper.getCoordinate()?.let {
                updateMarker(it)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Created once on first use and then reused. Its row listeners are wired only at creation.
     */
    private var mapTypeDialog: Dialog? = null
    private fun showMapTypeDialog() {
        if (mapTypeDialog == null) {
            // The row views are looked up in the dialog's window, not the activity, because they
            // belong to the dialog layout.
            mapTypeDialog = DialogUtils.createBottomDialog(this)

            mapTypeDialog?.window?.apply {
                findViewById<LinearLayout>(R.id.ll_2d).setOnClickListener(this@SearchLocationActivity)
                findViewById<LinearLayout>(R.id.ll_3d).setOnClickListener(this@SearchLocationActivity)
                findViewById<LinearLayout>(R.id.ll_satellite).setOnClickListener(this@SearchLocationActivity)
            }
        }

        // The highlight is refreshed on every show, because the map type may have changed since
        // the dialog was last open.
        updateMapTypeButtons()

        mapTypeDialog?.show()
    }

    // Highlights the dialog entry of the map type currently shown
    private fun updateMapTypeButtons() {
        mapTypeDialog?.window?.let { window ->
            val line2d = window.findViewById<FrameLayout>(R.id.fl_2d_line)
            val line3d = window.findViewById<FrameLayout>(R.id.fl_3d_line)
            val satelliteLine = window.findViewById<FrameLayout>(R.id.fl_satellite_line)
            val text2d = window.findViewById<TextView>(R.id.tv_2d)
            val satelliteText = window.findViewById<TextView>(R.id.tv_satellite)
            val text3d = window.findViewById<TextView>(R.id.tv_3d)
            when {
                findViewById<MapView>(R.id.baidu_map).map.mapType == BaiduMap.MAP_TYPE_SATELLITE -> {
                    setBackgroundResourceWithPadding(
                        satelliteLine,
                        R.drawable.button_blue_bg
                    )
                    satelliteText.setTextColor(resources.getColor(R.color.whiteColor))
                    line2d.background = null
                    text2d.setTextColor(ResourceUtils.getColor(R.color.blackColor))
                    line3d.background = null
                    text3d.setTextColor(ResourceUtils.getColor(R.color.blackColor))
                }
                findViewById<MapView>(R.id.baidu_map).map.isBuildingsEnabled -> {
                    satelliteLine.background = null
                    satelliteText.setTextColor(ResourceUtils.getColor(R.color.blackColor))
                    line2d.background = null
                    text2d.setTextColor(ResourceUtils.getColor(R.color.blackColor))
                    setBackgroundResourceWithPadding(line3d, R.drawable.button_blue_bg)
                    text3d.setTextColor(resources.getColor(R.color.whiteColor))
                }
                else -> {
                    satelliteLine.background = null
                    satelliteText.setTextColor(ResourceUtils.getColor(R.color.blackColor))
                    line3d.background = null
                    text3d.setTextColor(ResourceUtils.getColor(R.color.blackColor))
                    setBackgroundResourceWithPadding(line2d, R.drawable.button_blue_bg)
                    text2d.setTextColor(resources.getColor(R.color.whiteColor))
                }
            }
        }
    }

    /**
     * Listens to the orientation sensor at the game rate, which gives frequent azimuth readings
     * for smooth marker rotation.
     */
    private fun registerSensor() {
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply {
            registerListener(
                this@SearchLocationActivity,
                getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME
            )
        }
    }

    /**
     * Removes this activity from every sensor it was registered for.
     */
    private fun unregisterSensor() {
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply {
            unregisterListener(this@SearchLocationActivity)
        }
    }

    /**
     * The marker rotates by 180 minus the heading. For example, heading 0 gives 180, heading 90
     * gives 90, and heading 270 gives -90. The anchor is the icon centre, so the rotation happens
     * about the exact position.
     */
    private fun updateMarker(coordinate: Coordinate) {
        if (locationMarker == null) {
            val options = MarkerOptions()
                .position(
                    LatLng(
                        coordinate.lat,
                        coordinate.lng
                    )
                )
                .icon(
                    BitmapDescriptorFactory.fromResource(
                        R.mipmap.icon_location_user
                    )
                )
                .rotate(-heading.toFloat() + 180)
                .perspective(true)
                .anchor(0.5f, 0.5f)
            // The cast to Marker holds because addOverlay is given MarkerOptions.
            locationMarker = findViewById<MapView>(R.id.baidu_map).map
                .addOverlay(options) as Marker
        } else {
            locationMarker?.apply {
                position = LatLng(coordinate.lat, coordinate.lng)
                rotate = -heading.toFloat() + 180
            }
        }
    }

    /**
     * Sets the chosen point, then pans to it with newLatLng, which keeps the current zoom and
     * tilt. The label shows both values with six decimals, e.g. 31.230417°N followed by
     * 121.473700°E.
     */
    private fun showLocation(coordinate: LatLng) {
        if (selectedMarker == null) {
            val options = MarkerOptions()
                .position(coordinate)
                .icon(
                    BitmapDescriptorFactory.fromResource(
                        R.mipmap.icon_location_search
                    )
                )
                .perspective(true)
                .anchor(0.5f, 0.5f)
            selectedMarker = findViewById<MapView>(R.id.baidu_map).map
                .addOverlay(options) as Marker
        } else {
            selectedMarker?.apply {
                position = coordinate
            }
        }

        findViewById<MapView>(R.id.baidu_map).map.animateMapStatus(MapStatusUpdateFactory.newLatLng(coordinate))

        findViewById<TextView>(R.id.tv_latlong)
            .text = "${coordinateFormat.format(coordinate.latitude)}°N \r\r " +
            "${coordinateFormat.format(coordinate.longitude)}°E"
    }
}
