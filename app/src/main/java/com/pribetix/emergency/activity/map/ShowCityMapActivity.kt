/*
 * Shows one city on a Baidu map. It reads the city's name, center and zoom from the launching
 * intent, draws the city outline returned by DistrictSearch in red, zooms to the center and, half
 * a second later, fits the outline's bounds. A single marker follows the device position from
 * LocationHelper; a location-change broadcast moves it and orientation sensor readings rotate it.
 * Buttons pan to that position, zoom in or out, and open a bottom dialog that switches between
 * flat, tilted-with-buildings and satellite views. cityName must be filled by initViews before
 * initData starts the district search, and every map lifecycle call is forwarded from the
 * activity's own.
 */
package com.pribetix.emergency.activity.map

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
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.district.DistrictResult
import com.baidu.mapapi.search.district.DistrictSearch
import com.baidu.mapapi.search.district.DistrictSearchOption
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.LocationHelper
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding

import kotlinx.android.synthetic.main.activity_show_city_map.*
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import luyao.util.ktx.ext.dp2px

class ShowCityMapActivity : ToolbarActivity(), SensorEventListener,
    View.OnClickListener, OnGetDistricSearchResultListener {

    /**
     * Filled from the intent in initViews. It is both the toolbar title and the key for the
     * district search.
     */
    private var cityName: String = ""
    private var zoomLevel: Int = 0
    private var centerLat: Double = 0.0
    private var centerLng: Double = 0.0
    /**
     * Stays null unless a district result arrives without error and with polylines. A null value
     * skips the delayed fit-to-outline step.
     */
    private var bounds: LatLngBounds? = null
    private lateinit var districtSearch: DistrictSearch
    /**
     * Held so that onDestroy can cancel a fit animation that has not run yet.
     */
    private var fitBoundsJob: Job? = null

    /**
     * Created on the first known location, then moved and rotated in place, so the map never holds
     * more than one position marker.
     */
    private var marker: Marker? = null

    private val cityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver reads the shared LocationHelper.coordinate rather than any intent
            // extras, so the broadcast only signals that the coordinate changed.
            if (intent != null && intent.action == AppConstants.broadcastLocationChange) {
                handleLocation(
                    LocationHelper.coordinate
                )
            }
        }
    }

    private fun handleLocation(coordinate: Coordinate?) {
        // With no known position yet, nothing is drawn.
        coordinate ?: return
        updateMarker(location = coordinate)
    }

    private fun updateMarker(location: Coordinate) {
        if (marker == null) {
            // The rotation is -lastHeading + 180. A heading of 0 gives 180, and a heading of 90
            // gives 90. The anchor at 0.5, 0.5 keeps the icon centred on the coordinate as it
            // turns.
            marker = baidu_map.map.addOverlay(
                MarkerOptions()
                    .position(LatLng(location.lat, location.lng))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_navi_gps_locked))
                    .rotate(-lastHeading + 180f)
                    .perspective(true)
                    .anchor(0.5f, 0.5f)
            ) as Marker
        } else {
            // Reusing the existing marker avoids stacking a new overlay on each update.
            marker!!.position = LatLng(location.lat, location.lng)
            marker!!.rotate = -lastHeading + 180f
        }
    }

    /**
     * Holds sensor value 0 truncated to whole degrees. It starts at 0 until the first reading
     * passes the change threshold in onSensorChanged.
     */
    private var lastHeading: Int = 0
    /**
     * Uses the orientation sensor at game rate. It is registered in onStart and unregistered in
     * onStop, so headings only arrive while the activity is visible.
     */
    private fun registerSensor() {
        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(
            this, sensorManager.getDefaultSensor(
                Sensor
                    .TYPE_ORIENTATION
            ), SensorManager.SENSOR_DELAY_GAME
        )
    }

    /**
     * Highlights exactly one of the three dialog rows to match the current map state, and resets
     * the other two to a black label with no background.
     */
    private fun updateMapTypeButtons() {
        mapTypeDialog?.let {
            // The dialog has no window before it is shown or attached, so there is nothing to
            // update.
            val window = it.window ?: return
            val fl_2d_line = window.findViewById<FrameLayout>(R.id.fl_2D)
            val fl_3d_line = window.findViewById<FrameLayout>(R.id.fl_b_2D)
            val fl_satellite_line = window.findViewById<FrameLayout>(R.id.fl_b_3D)
            val tvSV2D = window.findViewById<TextView>(R.id.fl_tv_2D)
            val tvBV2D = window.findViewById<TextView>(R.id.fl_tv_b_2D)
            val tvBV3D = window.findViewById<TextView>(R.id.fl_tv_b_3D)

            // Satellite is checked first, so it wins even if buildings are still enabled from the
            // tilted view.
            if (baidu_map.map.mapType == BaiduMap.MAP_TYPE_SATELLITE) {
                setBackgroundResourceWithPadding(
                    fl_satellite_line,
                    R.drawable.bg_iv_map_type_select
                )
                tvBV3D.setTextColor(resources.getColor(R.color.colorA5))
                fl_2d_line.background = null
                tvSV2D.setTextColor(ResourceUtils.getColor(R.color.black))
                fl_3d_line.background = null
                tvBV2D.setTextColor(ResourceUtils.getColor(R.color.black))
                return
            }
            // A normal map with buildings enabled is the state set by the ll_b_2D click, so the
            // fl_b_2D row is highlighted.
            if (baidu_map.map.isBuildingsEnabled) {
                fl_satellite_line.background = null
                tvBV3D.setTextColor(ResourceUtils.getColor(R.color.black))
                fl_2d_line.background = null
                tvSV2D.setTextColor(ResourceUtils.getColor(R.color.black))
                setBackgroundResourceWithPadding(fl_3d_line, R.drawable.bg_iv_map_type_select)
                tvBV2D.setTextColor(resources.getColor(R.color.colorA5))
                return
            }
            // Any other state is the flat view set by ll_2D.
            run {
                fl_satellite_line.background = null
                tvBV2D.setTextColor(ResourceUtils.getColor(R.color.black))
                fl_3d_line.background = null
                tvBV3D.setTextColor(ResourceUtils.getColor(R.color.black))
                setBackgroundResourceWithPadding(
                    fl_2d_line,
                    R.drawable.bg_iv_map_type_select
                )
                tvSV2D.setTextColor(resources.getColor(R.color.colorA5))
                return
            }
        }
    }

    /**
     * Built once on first use and then reused. The row clicks go to this activity's onClick.
     */
    private var mapTypeDialog: Dialog? = null
    private fun showMapTypeDialog() {
        if (mapTypeDialog == null) {
            this.mapTypeDialog = DialogUtils.createBottomDialog(this)
            mapTypeDialog?.window?.let {
                it.findViewById<LinearLayout>(R.id.ll_2D).setOnClickListener(this)
                it.findViewById<LinearLayout>(R.id.ll_b_2D).setOnClickListener(this)
                it.findViewById<LinearLayout>(R.id.ll_b_3D).setOnClickListener(this)
            }
        }
        // Runs on every show, because the map type may have changed since the dialog was last
        // open.
        updateMapTypeButtons()
        mapTypeDialog?.show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_show_city_map
    }

    override fun getTitleId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    /**
     * Returns the name read in initViews, or an empty string before that.
     */
    override fun getDefaultTitle(): String {
        return cityName
    }

    override fun getContentBackground(): Int {
        return 0
    }

    private fun unregisterCityReceiver() {
        unregisterReceiver(cityReceiver)
    }

    private fun unregisterSensor() {
        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // not used
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Does nothing when no position is known yet.
            R.id.fl_my_location -> {
                LocationHelper.coordinate?.let {
                    baidu_map.map.animateMapStatus(
                        MapStatusUpdateFactory.newLatLng(
                            LatLng(
                                it.lat,
                                it.lng
                            )
                        )
                    )
                }
            }
            R.id.fl_map_type -> {
                showMapTypeDialog()
            }
            R.id.fl_amplification -> {
                baidu_map.map.animateMapStatus(MapStatusUpdateFactory.zoomIn())
            }
            R.id.fl_shrink -> {
                baidu_map.map.animateMapStatus(MapStatusUpdateFactory.zoomOut())
            }
            // Flat view: normal tiles, zero tilt and no buildings, which updateMapTypeButtons
            // reports through its last branch.
            R.id.ll_2D -> {
                baidu_map.map.mapType = BaiduMap.MAP_TYPE_NORMAL
                baidu_map.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        MapStatus.Builder().overlook(0f).build()
                    )
                )
                baidu_map.map.isBuildingsEnabled = false
                mapTypeDialog?.dismiss()
            }
            // Tilted view: normal tiles tilted to -40 with buildings shown.
            R.id.ll_b_2D -> {
                baidu_map.map.mapType = BaiduMap.MAP_TYPE_NORMAL
                baidu_map.map.animateMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        MapStatus.Builder().overlook(-40f).build()
                    )
                )
                baidu_map.map.isBuildingsEnabled = true
                mapTypeDialog?.dismiss()
            }
            // Only the tile type changes here, while tilt and buildings stay as they were.
            // updateMapTypeButtons still highlights satellite because it checks the type first.
            R.id.ll_b_3D -> {
                baidu_map.map.mapType = BaiduMap.MAP_TYPE_SATELLITE
                mapTypeDialog?.dismiss()
            }
        }
    }

    private fun registerCityReceiver() {
        registerReceiver(cityReceiver, IntentFilter(AppConstants.broadcastLocationChange))
    }

    /**
     * When an extra is absent, the center falls back to 0.0, 0.0 and the zoom falls back to 0.
     */
    override fun initViews() {
        super.initViews()
        cityName = intent.getStringExtra(AppConstants.keyCityName)
        intent.getIntExtra(AppConstants.keyCityId, -1)
        centerLat = intent.getDoubleExtra(AppConstants.keyLatitude, 0.0)
        centerLng = intent.getDoubleExtra(AppConstants.keyLongitude, 0.0)
        zoomLevel = intent.getIntExtra(AppConstants.keyCityLevel, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view must get the same create, resume, pause, save and destroy calls as the
        // activity. The matching overrides below forward each of them.
        baidu_map.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        registerSensor()
    }

    private fun initMap() {
        // The built-in location layer stays off because the position is drawn with the marker
        // field instead.
        baidu_map.map.isMyLocationEnabled = false
        baidu_map.showZoomControls(false)
        baidu_map.showScaleControl(false)
        baidu_map.map.setCompassEnable(false)
        baidu_map.map.isBuildingsEnabled = false
        // Draws the last known position right away instead of waiting for the next broadcast.
        handleLocation(
            LocationHelper.coordinate
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        baidu_map.onDestroy()
        districtSearch.destroy()
        // Stops the pending fit if the activity closes within the 500 ms delay.
        fitBoundsJob?.cancel()
    }

    override fun onStop() {
        super.onStop()
        unregisterSensor()
    }

    override fun onPause() {
        super.onPause()
        baidu_map.onPause()
    }

    override fun onResume() {
        super.onResume()
        baidu_map.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        baidu_map.onSaveInstanceState(outState)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Only a change of more than one whole degree redraws the marker. For example, if the last
        // heading is 10, a reading of 11.7 becomes 11, a difference of 1, and is ignored. A
        // reading of 12.3 becomes 12, a difference of 2, and updates the marker. A wrap from 359
        // to 0 counts as a difference of 359 and also updates.
        if (abs(lastHeading - event.values[0].toInt()) > 1) {
            lastHeading = event.values[0].toInt()
            // Rotation alone cannot place a marker, so nothing happens until a position exists.
            LocationHelper.coordinate?.let { updateMarker(it) }
        }
    }

    override fun initData() {
        super.initData()
        initMap()
        // The search runs asynchronously. Its outcome arrives in onGetDistrictResult, which this
        // activity handles as the registered listener.
        districtSearch =
            DistrictSearch.newInstance()
        districtSearch.setOnDistrictSearchListener(this)
        districtSearch.searchDistrict(
            DistrictSearchOption()
                .cityName(cityName)
        )
    }

    override fun bindListeners() {
        super.bindListeners()
        // Clicks and the location receiver are bound here and released together in
        // unbindListeners, so register and unregister stay paired.
        fl_my_location.setOnClickListener(this)
        fl_amplification.setOnClickListener(this)
        fl_shrink.setOnClickListener(this)
        fl_map_type.setOnClickListener(this)
        // register broadcast receiver
        registerCityReceiver()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_my_location.setOnClickListener(null)
        fl_amplification.setOnClickListener(null)
        fl_shrink.setOnClickListener(null)
        fl_map_type.setOnClickListener(null)
        // unregister broadcast receiver
        unregisterCityReceiver()
    }

    override fun onGetDistrictResult(result: DistrictResult?) {
        // On an error or a null result, no outline is drawn and bounds keeps its previous value.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (result.polylines != null) {

                val builder = LatLngBounds.Builder()
                // Each polyline is drawn as a 2 dp red line, and every one of its points is added
                // to the bounds builder. The finished bounds therefore cover all parts of the
                // outline.
                result.polylines?.forEach {
                    baidu_map.map.addOverlay(
                        PolylineOptions()
                            .width(dp2px(2f))
                            .points(it)
                            .color(Color.parseColor("#D53F3F"))
                    )
                    it.forEach { latLng ->
                        builder.include(latLng)
                    }
                }
                bounds = builder.build()
            }
        }
        // The center-and-zoom animation runs whatever the search outcome, so the city is framed
        // even without an outline.
        baidu_map.map.animateMapStatus(
            MapStatusUpdateFactory.newLatLngZoom(
                LatLng(
                    centerLat,
                    centerLng
                ), zoomLevel.toFloat()
            )
        )
        // The later bounds animation replaces the center zoom whenever an outline was found.
        if (bounds != null) {
            // fit the district outline after the initial zoom animation
            fitBoundsJob = GlobalScope.launch(Dispatchers.Main, CoroutineStart.DEFAULT) {
                // The coroutine runs on Dispatchers.Main, so the map animation is started on the
                // main thread like every other map call.
                delay(500)
                baidu_map.map.animateMapStatus(
                    MapStatusUpdateFactory.newLatLngBounds(
                        bounds
                    )
                )
            }

        }
    }

    /**
     * Returns 0, like the other id overrides here.
     */
    override fun getActionTextId(): Int {
        return 0
    }
}
