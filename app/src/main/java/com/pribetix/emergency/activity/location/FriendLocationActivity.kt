/*
 * Shows a friend's stored location history on a Baidu map alongside the device's own position and
 * compass heading. The friend is chosen by the sole string extra in the launching intent. That
 * user's Location rows are read from ObjectBox in send-time order and drawn as a track line, a
 * start marker and a marker for the latest point, with coordinate, speed and distance labels. A
 * broadcast receiver reloads and redraws the track when that friend's location changes, and moves
 * the own-position arrow when the device's location changes. The orientation sensor rotates that
 * arrow between onStart and onStop.
 */
package com.pribetix.emergency.activity.location

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.data.Location
import com.pribetix.emergency.data.Location_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.data.User_
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.LocationHelper
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding
import kotlinx.android.synthetic.main.activity_friend_location.*
import luyao.util.ktx.ext.dp2px

import io.objectbox.kotlin.query
import kotlin.math.abs

class FriendLocationActivity : ToolbarActivity(), View.OnClickListener, SensorEventListener {

    /**
     * Created on first use by showMapTypeDialog and then reused, so its listeners are attached
     * only once.
     */
    private var mapTypeDialog: Dialog? = null
    private var friendUser: User? = null
    /**
     * Last applied azimuth in whole degrees, from the orientation sensor's values[0]; read by
     * updateHeadingMarker to rotate the arrow.
     */
    private var lastHeading = 0
    /**
     * Arrow for this device's own position; created on the first coordinate, then moved and
     * rotated in place.
     */
    private var headingMarker: Marker? = null
    /**
     * Marks trackPoints[0]; it exists only once the track has at least two points.
     */
    private var routeStartMarker: Marker? = null
    private var locationMarker: Marker? = null
    private var trackLine: Polyline? = null
    /**
     * Newest row from the last query; drawTrack uses it for the latest-point marker and the
     * labels. It keeps its old value if a reload finds no rows.
     */
    private var lastLocation: Location? = null
    /**
     * Cleared by the first non-null coordinate, so the camera jumps to the device only once and
     * later fixes don't pull the view away.
     */
    private var centerOnFirstFix = true

    private var userName = ""
    /**
     * Key of the friend being shown; both the user lookup and the location query filter on it.
     */
    private var friendSole = ""
    private val userBox by lazy { ObjectBox.boxStore.boxFor(User::class.java) }
    private val locationBox by lazy { ObjectBox.boxStore.boxFor(Location::class.java) }

    /**
     * One receiver handles both location actions; bindListeners registers it for both, and
     * unregisterLocationReceiver removes it for all of them.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.apply {
                when (action) {
                    AppConstants.broadcastUserLocationChange -> {
                        val sole = getStringExtra(AppConstants.keySole)
                        // Changes for other users are ignored, so the map redraws only for the
                        // friend on screen.
                        if (friendSole == sole) {
                            loadTrackPoints()
                            drawTrack()
                        }
                    }

                    // A device fix only moves the own arrow; it centres the camera only on the
                    // first fix.
                    AppConstants.broadcastLocationChange -> {
                        moveCameraToFirstFix(LocationHelper.getCoordinate())
                    }
                }
            }
        }
    }

    /**
     * Points of the friend's track in send-time order. It is refilled in place, so the polyline
     * can be given the same list again.
     */
    private val trackPoints = mutableListOf<LatLng>()

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getTitleId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    /**
     * The title is the friend's name, so it depends on initViews having run.
     */
    override fun getDefaultTitle(): String {
        return userName
    }

    /**
     * Returns the layout that holds baidu_map and the buttons and labels used below.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_friend_location
    }

    override fun getContentBackground(): Int {
        return 0
    }

    /**
     * 点击响应
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_my_location -> {
                // 我的位置
                LocationHelper.getCoordinate()?.apply {
                    val start = LatLng(this.lat, this.lng)
                    baidu_map.map.animateMapStatus(
                        MapStatusUpdateFactory.newLatLngZoom(
                            start,
                            18.0f
                        )
                    )
                }
            }
            R.id.fl_amplification -> {
                // 放大
                baidu_map.map.animateMapStatus(MapStatusUpdateFactory.zoomIn())
            }
            R.id.fl_shrink -> {
                // 缩小
                baidu_map.map.animateMapStatus(MapStatusUpdateFactory.zoomOut())
            }
            R.id.fl_map_type -> {
                // 地图模式
                showMapTypeDialog()
            }

            // 3D mode is the normal map type tilted by -40 degrees with buildings on.
            // updateMapTypeButtons tells it apart from 2D by the buildings flag.
            R.id.ll_map_3d -> {
                // 3D 模式
                baidu_map.map.setMapType(BaiduMap.MAP_TYPE_NORMAL)
                baidu_map.map.animateMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                                MapStatus.Builder().overlook(-40f).build()
                        )
                )

                baidu_map.map.isBuildingsEnabled = true

                mapTypeDialog?.dismiss()
            }

            R.id.ll_map_2d -> {
                // 2D 模式
                baidu_map.map.setMapType(BaiduMap.MAP_TYPE_NORMAL)
                baidu_map.map.animateMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                                MapStatus.Builder().overlook(0f).build()
                        )
                )
                baidu_map.map.isBuildingsEnabled = false

                mapTypeDialog?.dismiss()
            }

            // Only the map type changes, so tilt and buildings keep whatever 2D or 3D set before.
            R.id.ll_map_satellite -> {
                // 卫星地图模式
                baidu_map.map.setMapType(BaiduMap.MAP_TYPE_SATELLITE)

                mapTypeDialog?.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view needs every lifecycle call passed on, each after the matching super call.
        baidu_map.onCreate(this, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        baidu_map.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        baidu_map.onPause()
        // Zoom controls are hidden again on every resume and pause, because the custom zoom
        // buttons replace them.
        baidu_map.showZoomControls(false)
    }

    override fun onResume() {
        super.onResume()
        baidu_map.onResume()
        baidu_map.showZoomControls(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        baidu_map.onSaveInstanceState(outState)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Redraws only if the whole-degree heading moved by more than one. For example, from 90, a
        // reading of 91.7 truncates to 91 (difference 1, skipped), but 92.3 gives 92 and updates.
        // Crossing north, from 359 to 0, counts as a change of 359 and updates.
        if (abs(lastHeading - event.values[0].toInt()) > 1) {
            lastHeading = event.values[0].toInt()
            // Without a known own coordinate, the heading is stored but no arrow is drawn.
            LocationHelper.getCoordinate()?.let { updateHeadingMarker(it) }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun onStart() {
        super.onStart()
        // The sensor listens only while the activity is visible; onStop unregisters it.
        registerSensor()
    }

    override fun onStop() {
        super.onStop()
        unregisterSensor()
    }

    /**
     * 绑定监听
     */
    override fun bindListeners() {
        super.bindListeners()
        fl_my_location.setOnClickListener(this)
        fl_amplification.setOnClickListener(this)
        fl_shrink.setOnClickListener(this)
        fl_map_type.setOnClickListener(this)

        registerLocationReceiver()
        registerReceiver(
            locationReceiver,
            IntentFilter(AppConstants.broadcastUserLocationChange)
        )
    }

    /**
     * 初始化界面控件
     */
    override fun initViews() {
        super.initViews()
        // friendSole must be set before initData, because loadTrackPoints queries by it.
        friendSole = intent.getStringExtra(AppConstants.keySole)

        friendUser = userBox.query {
            equal(User_.sole, friendSole)
        }.findFirst()
        // A missing user leaves the title empty rather than failing.
        userName = friendUser?.userName ?: ""
    }

    /**
     * 初始化界面数据
     */
    override fun initData() {
        super.initData()
        // Map setup comes first, so the camera and own arrow exist before the track overlays are
        // added.
        initMap()
        loadTrackPoints()
        drawTrack()
    }

    /**
     * 移除监听
     */
    override fun unbindListeners() {
        super.unbindListeners()
        fl_my_location.setOnClickListener(null)
        fl_amplification.setOnClickListener(null)
        fl_shrink.setOnClickListener(null)
        fl_map_type.setOnClickListener(null)

        unregisterLocationReceiver()
    }

    private fun initMap() {
        baidu_map.apply {
            val map = this.map
            // The built-in location layer is off; this device's position is drawn only by
            // headingMarker.
            map.isMyLocationEnabled = false
            showZoomControls(false)
            showScaleControl(false)

            // 设置是否显示指南针。true：显示；false：不显示。
            map.isCompassEnable = false

            // 设置是否显示建筑物。true：显示；false：不显示。
            map.isBuildingsEnabled = false

            map.uiSettings.apply {
                setRotateGesturesEnabled(false)
            }
        }

        // Centres on the device now if a coordinate is already known; otherwise the first location
        // broadcast does it.
        moveCameraToFirstFix(LocationHelper.getCoordinate())
    }

    private fun moveCameraToFirstFix(coordinate: Coordinate?) {
        coordinate?.let {
            updateHeadingMarker(it)
            // The flag is cleared before animating, so only the first non-null coordinate moves
            // the camera, at zoom 18.
            if (centerOnFirstFix) {
                centerOnFirstFix = false
                baidu_map.map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(LatLng(it.lat, it.lng), 18.0f))
            }
        }
    }

    /**
     * Rotation is 180 minus the heading, so a heading of 90 gives 90 and a heading of 0 gives 180.
     * zIndex 10 keeps the arrow above the track layers (3 and 4).
     */
    private fun updateHeadingMarker(coordinate: Coordinate) {
        if (headingMarker == null) {
            // The addOverlay result is cast to Marker so that later calls can move and rotate it.
            headingMarker = baidu_map.map.addOverlay(
                MarkerOptions()
                    .position(LatLng(coordinate.lat, coordinate.lng))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.current_arrow))
                    .rotate((-lastHeading + 180).toFloat())
                    .perspective(true)
                    .anchor(0.5f, 0.5f)
                    .zIndex(10)
            ) as Marker
        } else {
            headingMarker?.position = LatLng(coordinate.lat, coordinate.lng)
            headingMarker?.setRotate((-lastHeading + 180).toFloat())
        }
    }

    private fun registerSensor() {
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Uses the orientation sensor at game rate; values[0] is the azimuth in degrees that
        // onSensorChanged reads.
        sm.registerListener(
            this,
            sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            SensorManager.SENSOR_DELAY_GAME
        )
    }

    private fun unregisterSensor() {
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Removes this listener from every sensor it was registered for.
        sm.unregisterListener(this)
    }

    private fun registerLocationReceiver() {
        registerReceiver(
            locationReceiver,
            IntentFilter(AppConstants.broadcastLocationChange)
        )
    }

    private fun unregisterLocationReceiver() {
        unregisterReceiver(locationReceiver)
    }

    /**
     * 显示地图模式选择
     */
    private fun showMapTypeDialog() {
        // The dialog and its three click listeners are built once; later calls only refresh the
        // highlight and show it.
        if (mapTypeDialog == null) {
            mapTypeDialog = DialogUtils.createBottomDialog(this)
            mapTypeDialog?.window?.apply {
                findViewById<LinearLayout>(R.id.ll_map_2d).setOnClickListener(this@FriendLocationActivity)
                findViewById<LinearLayout>(R.id.ll_map_3d).setOnClickListener(this@FriendLocationActivity)
                findViewById<LinearLayout>(R.id.ll_map_satellite).setOnClickListener(this@FriendLocationActivity)
            }
        }
        // The highlight is refreshed on every show, because the mode may have changed since the
        // dialog was last open.
        updateMapTypeButtons()
        mapTypeDialog?.show()
    }

    private fun updateMapTypeButtons() {
        mapTypeDialog?.window?.apply {
            val ll2d = findViewById<FrameLayout>(R.id.fl_2d_line)
            val ll3d = findViewById<FrameLayout>(R.id.fl_3d_line)
            val llSatellite = findViewById<FrameLayout>(R.id.fl_satellite_line)
            val tv2d = findViewById<TextView>(R.id.tv_2d)
            val tv3d = findViewById<TextView>(R.id.tv_3d)
            val tvSatellite = findViewById<TextView>(R.id.tv_satellite)

            // Satellite must be checked first. Both 2D and 3D use the normal type, and switching
            // to satellite leaves the buildings flag as it was, so the flag alone can't identify
            // the mode.
            if (baidu_map.map.mapType == BaiduMap.MAP_TYPE_SATELLITE) {
                llSatellite.setBackgroundResourceWithPadding(R.drawable.select)
                tvSatellite.setTextColor(resources.getColor(R.color.B04))

                ll2d.background = null
                tv2d.setTextColor(ResourceUtils.getColor(R.color.B03))

                ll3d.background = null
                tv3d.setTextColor(ResourceUtils.getColor(R.color.B03))
            } else if (baidu_map.map.isBuildingsEnabled) {
                llSatellite.background = null
                tvSatellite.setTextColor(ResourceUtils.getColor(R.color.B03))

                ll2d.background = null
                tv2d.setTextColor(ResourceUtils.getColor(R.color.B03))

                ll3d.setBackgroundResourceWithPadding(R.drawable.select)
                tv3d.setTextColor(resources.getColor(R.color.B04))
            } else {
                llSatellite.background = null
                tvSatellite.setTextColor(ResourceUtils.getColor(R.color.B03))

                ll3d.background = null
                tv3d.setTextColor(ResourceUtils.getColor(R.color.B03))

                ll2d.setBackgroundResourceWithPadding(R.drawable.select)
                tv2d.setTextColor(resources.getColor(R.color.B04))
            }
        }
    }

    /**
     * Reloads the friend's whole history on each call rather than appending, so trackPoints always
     * mirrors the stored rows.
     */
    private fun loadTrackPoints() {
        val points = locationBox
            .query {
                equal(Location_.sole, friendSole)
                // Ascending send time makes the first point the route start and the last point the
                // newest position.
                order(Location_.sendTimeMills)
            }
            .find()
        trackPoints.clear()
        if (points.isNotEmpty()) {
            trackPoints.addAll(points.map { LatLng(it.lat, it.lng) })
            // lastLocation is taken from the same result as trackPoints, so it always matches
            // trackPoints.last() after a non-empty load.
            lastLocation = points.last()
        }
    }

    private fun drawTrack() {
        // With no stored points, the method returns early and any overlays drawn earlier stay as
        // they were.
        if (trackPoints.isEmpty()) {
            return
        }
        // A single point gets only the latest-point marker; the line and start marker wait for a
        // second point.
        if (trackPoints.size > 1) {
            if (trackLine == null) {
                val option = PolylineOptions()
                    .width(dp2px(6.0f))
                    .points(trackPoints)
                    .zIndex(3)
                    .customTexture(BitmapDescriptorFactory.fromAsset("arrow.png"))
                    .dottedLine(true)
                // Later reloads replace the points of this one polyline instead of stacking new
                // overlays.
                trackLine = baidu_map.map.addOverlay(option) as Polyline
            } else {
                trackLine?.points = trackPoints
            }

            // The start marker follows trackPoints[0], which changes only if older rows appear or
            // disappear.
            if (routeStartMarker == null) {
                routeStartMarker = baidu_map.map.addOverlay(
                    MarkerOptions()
                        .position(LatLng(trackPoints[0].latitude, trackPoints[0].longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher_round))
                        .perspective(true)
                        .anchor(0.5f, 0.5f)
                        .zIndex(4)
                ) as Marker
            } else {
                routeStartMarker?.position = LatLng(trackPoints[0].latitude, trackPoints[0].longitude)
            }
        }

        lastLocation?.let {
            // Rotation follows the same 180-minus-angle rule as the own arrow, using the stored
            // angle of the newest row.
            if (locationMarker == null) {
                locationMarker = baidu_map.map.addOverlay(
                    MarkerOptions()
                        .position(LatLng(it.lat, it.lng))
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_small))
                        .perspective(true)
                        .anchor(0.5f, 0.5f)
                        .rotate(-it.angle + 180f)
                        .zIndex(4)
                ) as Marker
            } else {
                // Uses trackPoints.last(), which matches lastLocation because loadTrackPoints
                // fills both from one query.
                locationMarker?.position = LatLng(trackPoints.last().latitude, trackPoints.last().longitude)
                locationMarker?.setRotate(-it.angle + 180f)
            }

            // Longitude is shown first, marked E, then latitude, marked N, with the stored values
            // printed unchanged.
            tv_latlong.text = "${it.lng}°E\n${it.lat}°N"
            // The absolute value of the stored speed is shown.
            tv_speed.text = "${abs(it.speed)} km/h"

            // Straight-line distance in metres from this device to the friend's newest point,
            // truncated to an integer, so 152.9 shows as 152m. The label is left unchanged when no
            // own coordinate is known.
            LocationHelper.getCoordinate()?.let { self ->
                tv_line_distance.text = DistanceUtil.getDistance(
                    LatLng(self.lat, self.lng),
                    LatLng(it.lat, it.lng)
                ).toInt().toString() + "m"
            }
        }
    }
}
