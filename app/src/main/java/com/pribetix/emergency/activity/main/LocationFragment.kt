/*
 * Shows the user's own position, heading, speed and recorded track on a Baidu map, along with
 * markers for other users whose locations arrive by broadcast. The receiver registered in initData
 * drives most of the flow. A location-change broadcast reads LocationHelper's current coordinate
 * and its coordinate list. A user-location broadcast loads the stored Location for a sole into the
 * locations list and redraws that user's markers, and an exit broadcast removes them. The
 * orientation sensor, registered between onStart and onStop, rotates the self marker through the
 * shared orientation and lastCoordinate fields. Markers are kept in sole-keyed maps, so later
 * updates move existing overlays instead of stacking new ones, and marker taps look those maps up
 * to open a friend's location screen.
 */
package com.pribetix.emergency.activity.main

import android.annotation.SuppressLint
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
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.equipment.ScanEquipmentActivity
import com.pribetix.emergency.activity.location.FriendLocationActivity
import com.pribetix.emergency.activity.location.SearchLocationActivity
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.base.RxBus
import com.pribetix.emergency.data.Coordinate
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.Location
import com.pribetix.emergency.data.Location_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.model.ConnectEquipment
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.ConnectEquipmentHolder
import com.pribetix.emergency.utils.device.DeviceIdGenerator
import com.pribetix.emergency.utils.device.LocationHelper
import com.pribetix.emergency.utils.device.LocationSource
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.getStatusBarHeight
import com.pribetix.emergency.utils.extension.setBackgroundResourceWithPadding

import io.objectbox.Box

import kotlin.math.abs

import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.sp.getSpValue

/**
 * 定位页面
 */
@Suppress("DEPRECATION")
class LocationFragment : BaseFragment(), View.OnClickListener,
    SensorEventListener, BaiduMap.OnMarkerClickListener {

    /**
     * Own-position overlay, created by the first updateSelfMarker call and afterwards only moved
     * and rotated.
     */
    private var selfMarker: Marker? = null

    /**
     * Latest equipment read from ConnectEquipmentHolder; null makes updateEquipmentState show the
     * disconnected text.
     */
    private var connectEquipment: ConnectEquipment? = null

    /**
     * Read by loadLocation to fetch stored locations of other users by sole.
     */
    private val locationBox: Box<Location> by lazy { ObjectBox.boxStore.boxFor(Location::class.java) }

    /**
     * Queried in onMarkerClick to decide whether the tapped user may be opened in
     * FriendLocationActivity.
     */
    private val friendRelationBox: Box<FriendRelation> by lazy { ObjectBox.boxStore.boxFor(FriendRelation::class.java) }

    /**
     * Read once on first use and then cached by lazy; if the fragment has no context at that
     * moment, the empty string is cached for the fragment's lifetime.
     */
    private val ownerSoleLazy: String by lazy {
        context?.let {
            it.getSpValue(AppConstants.prefAccountSole, "")
        } ?: ""
    }

    @SuppressLint("SetTextI18n")
    private val broadcastReceiver = object : BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent?) {
            // Null intents are ignored; each of the four actions registered in initData maps to
            // exactly one update path below.
            intent?.let {
                when (intent.action) {
                    AppConstants.broadcastConnectEquipmentChange -> {
                        // The field must be refreshed before updateEquipmentState, because that
                        // method only reads the field and never asks the holder itself.
                        connectEquipment = ConnectEquipmentHolder.connectEquipment
                        updateEquipmentState()
                    }

                    // 用户定位信息更新
                    AppConstants.broadcastUserLocationChange -> {
                        // The sole extra is required here: the !! makes a broadcast without it
                        // throw instead of being skipped.
                        intent.getStringExtra(AppConstants.keySole)!!.let {
                                sole ->
                            loadLocation(sole)
                        }
                    }

                    // 用户定位信息关闭
                    AppConstants.broadcastUserLocationExit -> {
                        // Same sole extra as the update branch; removeMarkers drops both the list
                        // entry and the two overlays for that sole.
                        intent.getStringExtra(AppConstants.keySole)!!.let {
                                sole ->
                            removeMarkers(sole)
                        }
                    }

                    // 用户定位刷新
                    AppConstants.broadcastLocationChange -> {
                        // The coordinate may be null; updateLocation then returns without touching
                        // the markers or text.
                        LocationHelper.coordinate.let {
                            updateLocation(it)
                        }

                        // The track is redrawn here only once more than two points are recorded,
                        // so with exactly two points the line waits for the third; initViews still
                        // calls updateTrack once without this check.
                        if (LocationHelper.coordinates.size > 2) {
                            updateTrack()
                        }
                    }
                }
            }
        }
    }

    /**
     * 地图初始化设置
     */
     @SuppressLint("VisibleForTests")
     private fun setupMap() {
        requireView().findViewById<MapView>(R.id.baidu_map).map.let { it ->
            // 关闭定位图层
            it.setMyLocationEnabled(false)

            // 隐藏缩放按钮
            requireView().findViewById<MapView>(R.id.baidu_map).showZoomControls(false)

            // 隐藏比例尺
            requireView().findViewById<MapView>(R.id.baidu_map).showScaleControl(false)

            it.mapType

            // 隐藏指南针控件
            it.setCompassEnable(false)

            // 不显示建筑物
            it.setBuildingsEnabled(false)

            // With rotation gestures off, the map keeps its bearing, so the rotation given to
            // markers from the sensor is the only thing that shows heading.
            it.uiSettings.setRotateGesturesEnabled(false)
        }
    }

    /**
     * 传感器注册
     */
    @SuppressLint("WrongConstant")
    private fun registerSensor() {
        (activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply {
            // The orientation sensor is deprecated, which the class-level suppression covers; 1 is
            // SensorManager.SENSOR_DELAY_GAME passed as a raw int, hence the WrongConstant
            // suppression. Events go to onSensorChanged until unregisterSensor runs.
            registerListener(this@LocationFragment, getDefaultSensor(Sensor.TYPE_ORIENTATION), 1)
        }
    }

    /**
     * 更新位置信息
     */
    private fun updateLocation(coordinate: Coordinate?) {
        // A null coordinate is skipped entirely, leaving the previous marker, text and
        // lastCoordinate in place.
        coordinate?.let {
            updateSelfMarker(coordinate)

            requireView().findViewById<TextView>(R.id.tv_speed).apply {
                // abs drops a negative sign, so a speed of -3.5 is shown as "3.5 km/h".
                text = "${abs(coordinate.speed)} km/h"
            }

            requireView().findViewById<TextView>(R.id.tv_location).apply {
                // Longitude is shown first and latitude on the second line, each as the raw double
                // value.
                text = "${coordinate.lng}°E\n${coordinate.lat}°N"
            }
            // 首次定位定位到自己的位置
            if (firstFix) {
                // The flag is cleared before animating, so only the first non-null fix recenters
                // the camera at zoom 18; later fixes move the marker but leave the camera where
                // the user put it.
                firstFix = false

                requireView().findViewById<MapView>(R.id.baidu_map).map.animateMapStatus(
                    MapStatusUpdateFactory.newLatLngZoom(
                        LatLng(coordinate.lat, coordinate.lng), 18f
                    )
                )
            }

            // Kept so updateOrientation can re-rotate the self marker between fixes without
            // waiting for a new coordinate.
            lastCoordinate = coordinate
        }
    }

    /**
     * 更新地图类型按钮
     */
    private fun updateMapTypeButtons() {
        // Does nothing until showMapTypeDialog has created the dialog, because all the views it
        // styles live in the dialog's window.
        dialog?.let {
            it.window?.let { window ->
                val flStandardContainer = window.findViewById<FrameLayout>(R.id.fl_standard_container)
                val flBuildContainer = window.findViewById<FrameLayout>(R.id.fl_build_container)
                val flSatelliteContainer = window.findViewById<FrameLayout>(R.id.fl_satellite_container)

                val tvStandard = window.findViewById<TextView>(R.id.tv_standard)
                val tvBuild = window.findViewById<TextView>(R.id.tv_build)
                val tvSatellite = window.findViewById<TextView>(R.id.tv_satellite)

                // Exactly one of the three containers gets the rounded background. A satellite map
                // type is checked first, then a map with buildings enabled, and otherwise the
                // standard container is highlighted; these match the states set by the
                // ll_satellite, ll_build and ll_standard clicks.
                requireView().findViewById<MapView>(R.id.baidu_map).map.apply {
                    when {
                        mapType == BaiduMap.MAP_TYPE_SATELLITE -> {
                            flSatelliteContainer.setBackgroundResourceWithPadding(R.drawable.round_background)
                            tvSatellite.setTextColor(resources.getColor(R.color.colorScreen))

                            flStandardContainer.background = null
                            tvStandard.setTextColor(ResourceUtils.getColor(R.color.colorFragmentTitle))

                            flBuildContainer.background = null
                            tvBuild.setTextColor(ResourceUtils.getColor(R.color.colorFragmentTitle))
                        }

                        // Reached only when the type is not satellite, so a satellite map with
                        // buildings still on keeps the satellite highlight.
                        requireView().findViewById<MapView>(R.id.baidu_map).map.isBuildingsEnabled -> {
                            flSatelliteContainer.background = null
                            tvSatellite.setTextColor(ResourceUtils.getColor(R.color.colorFragmentTitle))

                            flStandardContainer.background = null
                            tvStandard.setTextColor(ResourceUtils.getColor(R.color.colorFragmentTitle))

                            flBuildContainer.setBackgroundResourceWithPadding(R.drawable.round_background)
                            tvBuild.setTextColor(resources.getColor(R.color.colorScreen))
                        }

                        else -> {
                            flSatelliteContainer.background = null
                            tvBuild.setTextColor(ResourceUtils.getColor(R.color.colorFragmentTitle))

                            flBuildContainer.background = null
                            tvSatellite.setTextColor(ResourceUtils.getColor(R.color.colorFragmentTitle))

                            flStandardContainer.setBackgroundResourceWithPadding(R.drawable.round_background)
                            tvStandard.setTextColor(resources.getColor(R.color.colorScreen))
                        }
                    }
                }
            }
        }
    }

    // 首次定位
    private var firstFix = true

    // 地图中的当前位置
    private var lastCoordinate: Coordinate? = null
    /**
     * Last sensor heading in whole degrees, used for the self marker rotation; it starts at 0
     * until the first sensor event changes it by more than one degree.
     */
    private var orientation = 0

    // 地图中的 Marker 对象
    private val soleMarkers: HashMap<String, Marker> = hashMapOf()
    /**
     * Label markers, kept apart from the arrow markers in soleMarkers but keyed by the same sole
     * so removeMarkers can clear both.
     */
    private val nameMarkers: HashMap<String, Marker> = hashMapOf()
    /**
     * Holds at most one Location per sole: loadLocation replaces an existing entry and
     * removeMarkers drops it, and both marker maps are redrawn from this list.
     */
    private val locations = mutableListOf<Location>()

    // 轨迹图标
    private var trackHeadMarker: Marker? = null
    /**
     * Created on the first updateTrack with points; after that only its point list is replaced.
     */
    private var trackLine: Polyline? = null

    /**
     * 更新用户Marker
     */
    private fun updateSoleMarkers() {
        // Each location moves its existing marker; only a sole without a marker gets a new
        // overlay, so repeated calls never add duplicates.
        locations.forEach {
            soleMarkers[it.sole]?.let { marker ->
                marker.position = LatLng(it.lat, it.lng)
                // Uses the same -angle + 180 formula as the self marker, so an angle of 90 gives a
                // rotation of 90 and an angle of 0 gives 180.
                marker.rotate = -it.angle + 180f
            } ?: run {
                val latLng = LatLng(it.lat, it.lng)

                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.other))
                    .rotate(-it.angle + 180f)
                    .perspective(true)
                    .anchor(0.5f, 0.5f)
                    .zIndex(3)
                    .apply {
                        // Stored under the sole so the next call moves this overlay instead of
                        // creating another one.
                        soleMarkers[it.sole] =
                            requireView().findViewById<MapView>(R.id.baidu_map).map.addOverlay(this) as Marker
                    }
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun updateNameMarkers() {
        locations.forEach { location ->
            nameMarkers[location.sole]?.let { marker ->
                (marker.position).let {
                    // The label is re-rendered only when the position changed; a changed name at
                    // an unchanged position keeps the old label bitmap.
                    if (it.latitude != location.lat || it.longitude != location.lng) {

                        marker.position = LatLng(location.lat, location.lng)

                        // The label layout is inflated without a parent, filled with the name and
                        // turned into a bitmap icon, so later text changes need a new icon.
                        layoutInflater
                            .inflate(R.layout.item_user_marker, null).apply {
                                findViewById<TextView>(R.id.tv_name).text = location.name
                            }.let { view ->
                                marker.setIcon(BitmapDescriptorFactory.fromView(view))
                            }
                    }
                }

            } ?: run {
                LatLng(location.lat, location.lng).let { latLng ->
                    layoutInflater
                        .inflate(R.layout.item_user_marker, null).apply {
                            findViewById<TextView>(R.id.tv_name).text = location.name
                        }.let { view ->  MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromView(view))
                            .perspective(true)
                            .zIndex(4).apply {
                                // zIndex 4 draws labels above the other users' arrows at 3 and
                                // below the self marker at 10.
                                nameMarkers[location.sole] =
                                    requireView().findViewById<MapView>(R.id.baidu_map).map.addOverlay(this) as Marker
                            }
                        }
                }
            }
        }
    }

    /**
     * 更新轨迹
     */
    private fun updateTrack() {
        // Reads the shared coordinate list from LocationHelper; an empty list draws nothing and
        // leaves any existing track as it was.
        LocationHelper.coordinates.let {
            if (it.isNotEmpty()) {
                // The head marker always sits on the first coordinate of the list, moved rather
                // than recreated on later calls.
                trackHeadMarker?.let { marker ->
                    marker.position = LatLng(it[0].lat, it[0].lng)
                } ?: run {
                    // 添加轨迹头图标
                    val latLng = LatLng(it[0].lat, it[0].lng)

                    val markerOptions = MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mydirect))
                        .perspective(true)
                        .zIndex(2)
                        .anchor(0.5f, 0.5f)

                    trackHeadMarker =
                        requireView().findViewById<MapView>(R.id.baidu_map).map.addOverlay(markerOptions) as Marker
                }

                // On later calls the whole point list is replaced at once, so the line always
                // mirrors the current list, including any points that were dropped from it.
                trackLine?.let { line ->
                    line.points = it.map { coordinate ->
                        LatLng(coordinate.lat, coordinate.lng)
                    }
                } ?: run {
                    // 添加轨迹线
                    val options = PolylineOptions()
                        .customTexture(BitmapDescriptorFactory.fromAsset("arrow.png"))
                        .dottedLine(true)
                        .width(14)
                        .points(it.map { coordinate -> LatLng(coordinate.lat, coordinate.lng) })
                        .zIndex(1)

                    // zIndex 1 keeps the line beneath the head marker at 2 and every user marker.
                    trackLine = requireView().findViewById<MapView>(R.id.baidu_map).map.addOverlay(options) as Polyline
                }
            }
        }
    }

    /**
     * 注销传感器
     */
    @SuppressLint("WrongConstant")
    private fun unregisterSensor() {
        (activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply {
            // Paired with registerSensor; called from onStop, so no sensor events arrive while the
            // fragment is stopped.
            unregisterListener(this@LocationFragment)
        }
    }

    /**
     * 设备连接状态变化
     */
    private fun updateEquipmentState() {
        // The text depends only on whether connectEquipment is null, not on any field of the
        // equipment.
        requireView().findViewById<TextView>(R.id.tv_equipment_state).text =
            ResourceUtils.getString(if (connectEquipment == null) R.string.equipmentDisconnect else R.string.equipmentConnect)
    }

    
    /**
     * Map type bottom dialog, created lazily on first use and reused afterwards.
     */
    private var dialog: Dialog? = null

    
    private fun showMapTypeDialog() {
        // Click listeners for the three rows are attached only when the dialog is created; later
        // calls just refresh and show it.
        if (dialog == null) {
            // If createBottomDialog returns null, dialog stays null, nothing is shown, and the
            // next tap tries again.
            DialogUtils.createBottomDialog(context)?.apply {
                dialog = this
                window?.let { window ->
                    window.findViewById<LinearLayout>(R.id.ll_standard).setOnClickListener(this@LocationFragment)
                    window.findViewById<LinearLayout>(R.id.ll_build).setOnClickListener(this@LocationFragment)
                    window.findViewById<LinearLayout>(R.id.ll_satellite).setOnClickListener(this@LocationFragment)
                }
            }
        }

        // The highlight is refreshed before showing, so the dialog reflects the map state even
        // after the type changed in between.
        updateMapTypeButtons()

        dialog?.let { dialog ->
            dialog.show()
        }
    }

    /**
     * Returns the layout resource id used for this fragment.
     */
    override fun getLayoutId(): Int = R.layout.activity_main_location_fragment

    /**
     * The receiver registered here is unregistered in releaseData, so the two calls must stay
     * paired on the same activity.
     */
    override fun initData() {
        super.initData()
        prepareData()

        requireView().findViewById<FrameLayout>(R.id.fl_search).setOnClickListener(this)

        requireView().findViewById<FrameLayout>(R.id.fl_map_type).setOnClickListener(this)

        requireView().findViewById<FrameLayout>(R.id.fl_amplification).setOnClickListener(this)

        requireView().findViewById<FrameLayout>(R.id.fl_shrink).setOnClickListener(this)

        requireView().findViewById<FrameLayout>(R.id.fl_my_location).setOnClickListener(this)
        requireView().findViewById<MapView>(R.id.baidu_map).map.setOnMarkerClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_connect_equipment).setOnClickListener(this)
        // The four actions added here must match the branches in broadcastReceiver; any action
        // left out is never delivered to it.
        IntentFilter(AppConstants.broadcastConnectEquipmentChange).apply {
            addAction(AppConstants.broadcastUserLocationChange)
            addAction(AppConstants.broadcastUserLocationExit)
            addAction(AppConstants.broadcastLocationChange)
        }.let {
            activity?.registerReceiver(broadcastReceiver, it) }
    }

    override fun initViews() {
        super.initViews()
        // 设置状态栏占位高度
        with(requireView().findViewById<View>(R.id.status_bar_view)) {
            layoutParams.height = getStatusBarHeight(context!!)
        }

        // The map is configured before any overlay is added; track and user markers are then drawn
        // from whatever state already exists.
        setupMap()
        updateTrack()
        updateSoleMarkers()
        updateNameMarkers()

        // Read once here because the change broadcast only reports later changes, not the state at
        // startup.
        connectEquipment = ConnectEquipmentHolder.connectEquipment
        updateEquipmentState()
    }

    override fun releaseData() {
        super.releaseData()
        releaseResources()
        RxBus.unregister(this)
        // Mirrors the registerReceiver call in initData.
        activity?.unregisterReceiver(broadcastReceiver)
    }

    private fun releaseResources() {
        LocationSource.stop()
    }

    private fun prepareData() {
        // The own position: fixes reach this tab by bc_location_change and the other phones
        // through the service the main screen binds.
        LocationSource.start(activity!!) { (activity as? MainActivity)?.serviceBinder }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The MapView needs onCreate before use; its other lifecycle calls are forwarded in
        // onResume, onPause, onSaveInstanceState and onDestroyView.
        requireView().findViewById<MapView>(R.id.baidu_map).onCreate(activity!!, savedInstanceState)
    }

    /**
     * Handles both the fragment's own buttons and the three dialog rows, since showMapTypeDialog
     * sets this fragment as their listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_search -> {
                ActivityNavigator.startActivity(activity!!, SearchLocationActivity::class.java)
            }

            R.id.fl_map_type -> {
                showMapTypeDialog()
            }

            R.id.fl_amplification -> {
                requireView().findViewById<MapView>(R.id.baidu_map).map.apply {
                  animateMapStatus(
                      MapStatusUpdateFactory.zoomIn()
                  )
                }
            }

            R.id.fl_shrink -> {
                requireView().findViewById<MapView>(R.id.baidu_map).map.apply { animateMapStatus(
                    MapStatusUpdateFactory.zoomOut()
                ) }
            }

            R.id.fl_my_location -> {
                // Recenters only when a fix exists, using zoom 18 like the first fix; without a
                // fix the tap does nothing.
                if (LocationHelper.coordinate != null) {
                    requireView().findViewById<MapView>(R.id.baidu_map).map.apply { animateMapStatus(
                        MapStatusUpdateFactory.newLatLngZoom(
                            LatLng(LocationHelper.coordinate!!.lat, LocationHelper.coordinate!!.lng),
                            18f
                        )
                    ) }
                }
            }

            R.id.ll_connect_equipment -> {
                ConnectEquipmentHolder.connectEquipment?.name?.let { it.logd("equipment name = ") }
                Intent(activity!!, ScanEquipmentActivity::class.java).apply {
                    putExtra(AppConstants.keyScanEquipmentFromWhere, AppConstants.scanEquipmentFromMain)
                }.let {
                    ActivityNavigator.startActivityWithTransition(activity!!, ScanEquipmentActivity::class.java, it)
                }
            }

            // Only the type changes here; the buildings flag and tilt stay as they were, and
            // updateMapTypeButtons checks satellite first so the highlight is still correct.
            R.id.ll_satellite -> {
                requireView().findViewById<MapView>(R.id.baidu_map).map.apply {
                    mapType = BaiduMap.MAP_TYPE_SATELLITE
                }

                dialog?.let {
                    it.dismiss()
                }
            }

            R.id.ll_build -> {
                requireView().findViewById<MapView>(R.id.baidu_map).map.apply {
                    mapType = BaiduMap.MAP_TYPE_NORMAL
                    // An overlook of -40 tilts the camera; the standard row resets it to 0.
                    animateMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                            MapStatus.Builder().overlook(-40f).build()
                        )
                    )
                    isBuildingsEnabled = true
                }


                dialog?.let {
                    it.dismiss()
                }
            }

            R.id.ll_standard -> {
                requireView().findViewById<MapView>(R.id.baidu_map).map.apply {
                    mapType = BaiduMap.MAP_TYPE_NORMAL
                    animateMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                            MapStatus.Builder().overlook(0f).build()
                        )
                    )
                    // Clearing buildings is what sends updateMapTypeButtons to its standard
                    // branch.
                    isBuildingsEnabled = false
                }


                dialog?.let {
                    it.dismiss()
                }
            }

            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing lastCoordinate stops any late orientation update from moving the self marker.
        lastCoordinate = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is released here, while the view still holds it; by onDestroy the view is gone.
        view?.findViewById<MapView>(R.id.baidu_map)?.let {
            it.map?.let { map ->
                map.setMyLocationEnabled(false)
            }
        }

        view?.findViewById<MapView>(R.id.baidu_map)?.onDestroy()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Returns true in both branches, so every marker tap, including the track head and self
     * marker, is reported as handled.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (soleMarkers.values.contains(marker) || nameMarkers.values.contains(marker)) {
            // Reverse lookup from marker to sole, first among arrow markers and then among labels;
            // an empty result means the marker was not found in either map.
            var sole = ""

            soleMarkers.entries.forEach {
                if (it.value == marker) {
                    sole = it.key
                }
            }

            if (sole.isEmpty()) {
                nameMarkers.entries.forEach {
                    if (it.value == marker) {
                        sole = it.key
                    }
                }
            }

            // A sole with no entry in locations makes the tap do nothing beyond returning true.
            locations.find { it.sole == sole }?.let {
                // 只有好友才能查看位置
                val relation = friendRelationBox.query().apply {
                    equal(FriendRelation_.owners, ownerSoleLazy)
                    equal(FriendRelation_.status, AppConstants.levelCodeTwo.toLong())
                    equal(FriendRelation_.sole, DeviceIdGenerator.hashSortedPair(it.sole, ownerSoleLazy))
                }.build().findFirst()

                if (relation != null) {
                    Intent(activity!!, FriendLocationActivity::class.java).let { intent ->
                        intent.putExtra(AppConstants.keySole, it.sole)
                        ActivityNavigator.startActivityWithTransition(activity!!, FriendLocationActivity::class.java, intent)
                    }
                } else {
                    activity!!.toast(R.string.notFriendAddInfo)
                }
            }

            return true
        }

        return true
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.baidu_map).onPause()
        requireView().findViewById<MapView>(R.id.baidu_map).showZoomControls(false)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.baidu_map).onResume()
        requireView().findViewById<MapView>(R.id.baidu_map).showZoomControls(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<MapView>(R.id.baidu_map).onSaveInstanceState(outState)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Only changes of more than one degree pass. From 90, a reading of 91.8 truncates to 91
        // (difference 1) and is ignored, while 92.3 becomes 92 and updates.
        if (abs(orientation - event.values[0].toInt()) > 1) {
            updateOrientation(event.values[0].toInt())
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so the heading only updates while the
        // fragment is visible.
        registerSensor()
    }

    override fun onStop() {
        super.onStop()
        unregisterSensor()
    }

    /**
     * Creates the self marker once and afterwards only moves it. Rotation comes from the
     * orientation field, so an orientation of 30 gives -30 + 180 = 150.
     */
    private fun updateSelfMarker(coordinate: Coordinate) {
        selfMarker?.let {
            it.position = LatLng(coordinate.lat, coordinate.lng)
            it.rotate = -orientation + 180f
        } ?: run {
            val latLng = LatLng(coordinate.lat, coordinate.lng)

            val markerOptions = MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mine))
                .rotate(-orientation + 180f)
                .perspective(true)
                .anchor(0.5f, 0.5f)
                .zIndex(10)

            // zIndex 10 puts the own position above every other overlay.
            selfMarker = requireView().findViewById<MapView>(R.id.baidu_map).map.addOverlay(markerOptions) as Marker
        }
    }

    /**
     * 更新方向角
     */
    @SuppressLint("SetTextI18n")
    private fun updateOrientation(orientation: Int) {
        // Stored first so the updateSelfMarker call below uses the new value.
        this.orientation = orientation

        // The ranges overlap at their ends, and when takes the first match: 20 maps to north, 70
        // to north-east, 110 to east, and 360 to north. Values from 291 to 339 fall through to
        // north-west.
        val orientationText: String = when (orientation) {
            // 北
            in 0..20, in 340..360 -> ResourceUtils.getString(R.string.north)

            // 东北
            in 20..70 -> ResourceUtils.getString(R.string.northEast)

            // 东
            in 70..110 -> ResourceUtils.getString(R.string.east)

            // 东南
            in 110..160 -> ResourceUtils.getString(R.string.southEast)

            // 南
            in 160..200 -> ResourceUtils.getString(R.string.south)

            // 西南
            in 200..250 -> ResourceUtils.getString(R.string.southWest)

            // 西
            in 250..290 -> ResourceUtils.getString(R.string.west)

            // 西北
            else -> ResourceUtils.getString(R.string.northWest)
        }

        // view?. lets a late sensor event after the view is destroyed pass without throwing.
        view?.findViewById<TextView>(R.id.tv_orientation)?.apply {
            text = orientationText
        }

        // With no fix yet there is no self marker to rotate, so only the text changes.
        lastCoordinate?.let {
            updateSelfMarker(it)
        }
    }

    private fun removeMarkers(sole: String) {
        // The entry is removed from locations too, so a later updateSoleMarkers or
        // updateNameMarkers does not recreate these markers.
        locations.removeAll { it.sole == sole }

        soleMarkers[sole]?.let {
            it.remove()
            soleMarkers.remove(sole)
        }

        nameMarkers[sole]?.let {
            it.remove()
            nameMarkers.remove(sole)
        }
    }

    private fun loadLocation(sole: String) {
        // The query is built from the sole and sendTimeMills; a null result means nothing is
        // stored for this sole, and the markers stay unchanged.
        locationBox.query().apply {
            equal(Location_.sole, sole)
            orderDesc(Location_.sendTimeMills)
        }.build().findFirst()?.let {
            // Replacing the existing entry or appending a new one keeps at most one location per
            // sole.
            val indexInLocations = locations.indexOfFirst { location -> location.sole == it.sole }

            if (indexInLocations == -1) {
                locations.add(it)
            } else {
                locations[indexInLocations] = it
            }

            // Both marker sets are redrawn for every entry in locations, not only for the sole
            // just loaded.
            updateSoleMarkers()
            updateNameMarkers()
        }
    }
}
