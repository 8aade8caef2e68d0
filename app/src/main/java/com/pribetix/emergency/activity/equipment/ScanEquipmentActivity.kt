/*
 * Scans for nearby Wi-Fi networks and lets the user pick one as the equipment to connect to.
 * initData either asks for the location permissions right away or, when Wi-Fi is off, shows a
 * dialog whose dismissal turns Wi-Fi on; the first WIFI_STATE_CHANGED broadcast that reports it
 * enabled then starts the request. A granted request flags scanRequested and starts a scan, and
 * the matching SCAN_RESULTS_AVAILABLE broadcast fills the adapter with one result per SSID or
 * shows a reusable select dialog. Tapping a result either hands it to ConnectEquipmentActivity or
 * enables its saved network, stores an Equipment row and sets ConnectEquipmentHolder. from_where
 * decides whether this screen finishes or opens MainActivity, and whether the connect-later
 * controls appear.
 */
package com.pribetix.emergency.activity.equipment

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.AnimationDrawable
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pribetix.emergency.R
import com.pribetix.emergency.activity.HelpActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.adapter.ScanWifiAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Equipment
import com.pribetix.emergency.data.Equipment_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.model.ConnectEquipment
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.ConnectEquipmentHolder
import com.pribetix.emergency.utils.device.WifiHelper
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.registerReceiverCompat
import io.objectbox.Box
import luyao.util.ktx.ext.logd
import luyao.util.ktx.ext.openAppSettings
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast
import luyao.util.ktx.ext.permission.PermissionRequest
import luyao.util.ktx.ext.permission.request

/**
 * onClick serves this screen's own views and also the select dialog, which is created with this
 * activity as its listener; the adapter reports item taps through onScanWifiAdapterItemClick.
 */
class ScanEquipmentActivity : ToolbarActivity(), View.OnClickListener, ScanWifiAdapter.onScanWifiAdapterListener {

    /**
     * Built on the first rationale callback and reused after that, so its single dismiss lambda
     * has to read rationaleRequest at dismiss time instead of capturing a request.
     */
    private var rationaleDialog: Dialog? = null
    // The request the rationale dialog answers; the dialog is reused, so it is kept up to date.
    private var rationaleRequest: PermissionRequest? = null
    /**
     * Shared by the never-ask-again and denied paths and built only once; its dismiss callback
     * opens this app's settings screen.
     */
    private var settingsDialog: Dialog? = null
    /**
     * Created on the first scan that returns nothing and reused for later empty scans; the onClick
     * branches for its buttons dismiss it before acting.
     */
    private var scanDialog: Dialog? = null

    /**
     * Assigned in initViews from the launching intent; any read before that, such as
     * getActionTextId running earlier, throws UninitializedPropertyAccessException.
     */
    private lateinit var from_where: String

    /**
     * True only between a granted permission request starting a scan and the next scan-results
     * broadcast, so results from scans this screen did not ask for are ignored.
     */
    private var scanRequested = false
    /**
     * Starts true so that exactly one Wi-Fi-enabled broadcast can start the permission request; it
     * is cleared when that happens or when initData finds Wi-Fi already on.
     */
    private var wifiStateWaiting = true
    /**
     * Used both to start a scan and to read its results when the broadcast arrives.
     */
    private lateinit var wifiUtil: com.tj24.easywifi.wifi.WifiConnector
    private lateinit var adapter: ScanWifiAdapter
    private lateinit var accountBox: Box<Account>

    override fun getTitleId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    /**
     * With no action text when opened from the main screen, the fl_action jump to MainActivity
     * only has a label for other callers.
     */
    override fun getActionTextId(): Int {
        return if (from_where == AppConstants.scanEquipmentFromMain) {
            0
        } else R.string.action_jump
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_scan_equipment
    }

    override fun getContentBackground(): Int {
        return -1
    }

    /**
     * The tv_scan_late and ll_connect_late branches open MainActivity the same way as fl_action,
     * but dismiss scanDialog first.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_scan_late -> {
                scanDialog?.dismiss()
                ActivityNavigator.startActivity(this@ScanEquipmentActivity, MainActivity::class.java)

            }
            R.id.fl_action -> {
                ActivityNavigator.startActivity(this@ScanEquipmentActivity, MainActivity::class.java)
            }
            R.id.fl_scan -> {
                requestLocationPermission()
            }
            R.id.ll_connect_late -> {
                scanDialog?.dismiss()
                ActivityNavigator.startActivity(this@ScanEquipmentActivity, MainActivity::class.java)
            }
            R.id.tv_scan_again -> {
                scanDialog?.dismiss()
                requestLocationPermission()
            }
            R.id.tv_scan_equipment_introduction -> {
                scanDialog?.dismiss()
                ActivityNavigator.startActivity(this@ScanEquipmentActivity, HelpActivity::class.java)
            }
            R.id.tv_confirm -> {
                scanDialog?.dismiss()
            }
        }
    }


    /**
     * A network with no saved configuration goes to ConnectEquipmentActivity with its SSID, BSSID,
     * security type and from_where. A network with a saved configuration is enabled directly, with
     * true asking WifiManager to connect to it now.
     */
    override fun onScanWifiAdapterItemClick(item: ScanResult) {

        val wifiConfigExist = WifiHelper.getWifiConfig(this@ScanEquipmentActivity, item.SSID)
        if (wifiConfigExist == null) {
            val intent = Intent(this@ScanEquipmentActivity, ConnectEquipmentActivity::class.java)
            intent.putExtra(AppConstants.keyEquipmentName, item.SSID)
            intent.putExtra(AppConstants.keyEquipmentAddress, item.BSSID)
            // The security type is derived from the scan result's capabilities string.
            intent.putExtra(AppConstants.keyEquipmentEncryptType, WifiHelper.getSecurityType(item.capabilities))
            intent.putExtra(AppConstants.keyScanEquipmentFromWhere, from_where)
            ActivityNavigator.startActivityWithTransition(this@ScanEquipmentActivity, ConnectEquipmentActivity::class.java, intent)
        } else {
            showLoadingDialog()
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.enableNetwork(wifiConfigExist.networkId, true)) {
                // Equipment rows are keyed by BSSID here, so choosing the same network again does
                // not add a second row.
                val equipmentBox = ObjectBox.boxStore.boxFor(Equipment::class.java)
                val equipment = equipmentBox.query().equal(Equipment_.address, item.BSSID).build().findFirst()
                if (equipment == null) {
                    equipmentBox.put(Equipment(address = item.BSSID))
                }
                val connectEquipment = ConnectEquipment(item.SSID, item.BSSID)
                // Replaces whatever connection was held before in the ConnectEquipmentHolder
                // object.
                ConnectEquipmentHolder.connectEquipment = connectEquipment
                toast(R.string.check_for_scan_or_connect_equipment_resp_success)
                // When opened from the main screen, finishing returns the user there; any other
                // caller is sent on to MainActivity instead.
                if (from_where == AppConstants.scanEquipmentFromMain) {
                    ActivityNavigator.finishActivity(this)
                } else {
                    ActivityNavigator.startActivity(this@ScanEquipmentActivity, MainActivity::class.java)
                }
            } else {
                toast(R.string.check_for_scan_or_connect_equipment_resp_fail)
            }

            // Reached on both success and failure; the loading dialog is shown and dismissed
            // within this one call on the main thread.
            dismissLoadingDialog()
        }
    }

    /**
     * The receiver registered here is removed in unbindListeners. Because
     * WIFI_STATE_CHANGED_ACTION is sticky, the current Wi-Fi state is delivered as soon as
     * registration happens.
     */
    override fun bindListeners() {
        super.bindListeners()
        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_scan).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_connect_late).setOnClickListener(this)

        val intentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        registerReceiverCompat(broadcastReceiver, intentFilter)
    }

    override fun initViews() {
        super.initViews()
        from_where = intent.getStringExtra(AppConstants.keyScanEquipmentFromWhere)

    }

    override fun initData() {
        super.initData()
        // The connect-later option is hidden when the user came from the main screen, where it has
        // no purpose.
        findViewById<LinearLayout>(R.id.ll_connect_late).visibility = if (from_where == AppConstants.scanEquipmentFromMain) {
            View.GONE
        } else {
            View.VISIBLE
        }
        accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
        accountBox.get(getSpValue(AppConstants.prefAccountId, -1L))

        wifiUtil = com.tj24.easywifi.wifi.WifiConnector(this)
        adapter = ScanWifiAdapter(this)
        // The list can change size between scans, so fixed size is turned off.
        findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter


        // When Wi-Fi is off, nothing further starts here; the scan flow resumes only from the
        // receiver once Wi-Fi reports enabled.
        if (!WifiHelper.isWifiEnabled(this)) {
            showLocationSettingsDialog()
        } else {
            // Wi-Fi is already on: the sticky "enabled" broadcast must not start a second request.
            wifiStateWaiting = false
            requestLocationPermission()
        }
    }

    override fun unbindListeners() {
        super.unbindListeners()
        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_scan).setOnClickListener(null)
        findViewById<LinearLayout>(R.id.ll_connect_late).setOnClickListener(null)
        unregisterReceiver(broadcastReceiver)
    }


    /**
     * Asks for both fine and coarse location before scanning. Every outcome either starts a scan
     * or shows one of the two reused dialogs.
     */
    private fun requestLocationPermission() {
        request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) {
            onGranted {
                "onGranted".logd("checkPermissionForBluetoothScan")

                // The flag is set before startScan so that the results broadcast for this scan is
                // not discarded.
                scanRequested = true
                startScanAnimation()

                // Clears the previous results so they are not shown while the new scan runs.
                adapter.setNewData(null)
                wifiUtil.startScan()
            }
            onNeverAskAgain {
                // The rationale dialog is closed first so only the settings dialog stays on
                // screen.
                rationaleDialog?.dismiss()
                if (settingsDialog == null) {
                    settingsDialog = DialogUtils.createMessageDialog(this@ScanEquipmentActivity,
                            message = ResourceUtils.getString(R.string.dialog_message_permission),
                            okText = ResourceUtils.getString(R.string.dialog_confirm),
                            cancelText = ResourceUtils.getString(R.string.dialog_cancel),

                            onCancel = {},
                            onDisMiss = { this@ScanEquipmentActivity.openAppSettings() })
                }
                settingsDialog?.show()
            }
            // A plain denial gets the same settings dialog as never-ask-again.
            onDenied { _ ->
                "onDenied".logd("checkPermissionForBluetoothScan")
                rationaleDialog?.dismiss()
                if (settingsDialog == null) {
                    settingsDialog = DialogUtils.createMessageDialog(this@ScanEquipmentActivity,
                            message = ResourceUtils.getString(R.string.dialog_message_permission),
                            okText = ResourceUtils.getString(R.string.dialog_confirm),
                            cancelText = ResourceUtils.getString(R.string.dialog_cancel),

                            onCancel = {},
                            onDisMiss = { this@ScanEquipmentActivity.openAppSettings() })
                }
                settingsDialog?.show()
            }
            onShowRationale { callback ->
                "rationale".logd("checkPermissionForBluetoothScan")
                // Dismissing the rationale dialog calls callback.retryRequestPermissions() of the latest request whichever
                // button closed it.
                rationaleRequest = callback
                if (rationaleDialog == null) {
                    rationaleDialog = DialogUtils.createMessageDialog(this@ScanEquipmentActivity,
                            message = ResourceUtils.getString(R.string.permission_rationale_message),
                            okText = ResourceUtils.getString(R.string.permission_rationale_confirm),
                            cancelText = ResourceUtils.getString(R.string.permission_rationale_cancel),

                            onDisMiss = { rationaleRequest?.retryRequestPermissions() })

                }
                rationaleDialog?.show()
            }
        }
    }


    /**
     * Although the message is about the location service, dismissing this bottom-aligned dialog
     * switches Wi-Fi on. That change reaches the receiver as a Wi-Fi state broadcast.
     */
    private fun showLocationSettingsDialog() {
        val dialog = DialogUtils.createMessageDialog(this@ScanEquipmentActivity,
                message = ResourceUtils.getString(R.string.dialog_message_location_service),
                okText = ResourceUtils.getString(R.string.dialog_confirm),
                cancelText = ResourceUtils.getString(R.string.dialog_location_service_cancel),

                onDisMiss = { WifiHelper.setWifiEnabled(this@ScanEquipmentActivity, true) })

        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }





    private fun startScanAnimation() {
        // A new AnimationDrawable is loaded for every scan, so stopScanAnimation only stops the
        // instance shown by the latest scan.
        val animationDrawable = resources.getDrawable(R.drawable.anim_scan) as AnimationDrawable
        findViewById<ImageView>(R.id.iv_scan).setImageDrawable(animationDrawable)
        animationDrawable.start()
    }

    private fun stopScanAnimation() {
        val drawable = findViewById<ImageView>(R.id.iv_scan).drawable
        // The type check is needed because the image may already be the static not-found icon from
        // an earlier scan; after that the icon is set whether or not networks were found.
        if (drawable is AnimationDrawable) {
            drawable.stop()
        }
        findViewById<ImageView>(R.id.iv_scan).setImageResource(R.drawable.icon_scan_notfound)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // A missing extra gives WIFI_STATE_UNKNOWN, which matches no branch and is
                    // ignored.
                    val wifiState = intent?.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    when (wifiState) {
                        WifiManager.WIFI_STATE_ENABLED -> {
                            // only the first time wifi is switched on leads to a scan
                            if (wifiStateWaiting) {

                                wifiStateWaiting = false
                                // Wi-Fi is checked again before requesting, since the broadcast
                                // may be stale by the time it is handled.
                                if (WifiHelper.isWifiEnabled(this@ScanEquipmentActivity)) {
                                    requestLocationPermission()
                                }
                            }

                        }
                    }
                }

                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    if (scanRequested) {
                        // Cleared first so that a second results broadcast for the same scan is
                        // not handled twice.
                        scanRequested = false
                        stopScanAnimation()

                        val wifiList = wifiUtil.scanNetworks()

                        for (scanResult in wifiList) {
                            scanResult.toString().logd(" scanResult = ")
                        }

                        if (wifiList.isNotEmpty()) {
                            // keep the first result for each non-empty SSID
                            val map = HashMap<String, ScanResult>()
                            // For results [A via bssid1, A via bssid2, hidden empty SSID, B], the
                            // map keeps {A: bssid1, B}. Adapter order then follows HashMap
                            // iteration, not scan order.
                            wifiList.filter {
                                it.SSID.isNotEmpty()
                            }.forEach {
                                if (map[it.SSID] == null) {
                                    map[it.SSID] = it
                                }
                            }

                            adapter.setNewData(map.values.toMutableList())


                            // cl_scan is only made visible once a scan has found at least one
                            // network.
                            findViewById<ConstraintLayout>(R.id.cl_scan).visibility = View.VISIBLE
                        } else {
                            adapter.setNewData(null)
                            // The dialog is configured only when it is first created; from the
                            // main screen its tv_back and tv_scan_late views are hidden for good.
                            if (scanDialog == null) {
                                scanDialog = DialogUtils.createSelectDialog(this@ScanEquipmentActivity, this@ScanEquipmentActivity)
                                if (from_where == AppConstants.scanEquipmentFromMain) {
                                    scanDialog?.window?.decorView?.findViewById<View>(R.id.tv_back)?.visibility = View.GONE
                                    scanDialog?.window?.decorView?.findViewById<TextView>(R.id.tv_scan_late)?.visibility = View.GONE
                                }
                                scanDialog?.window?.setGravity(Gravity.BOTTOM)
                            }
                            scanDialog?.show()
                        }

                    }
                }


                else -> {

                }
            }
        }
    }

}
