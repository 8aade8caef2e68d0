/*
 * Lets the user connect to a piece of equipment by typing a password, and records it once the
 * connection succeeds. initViews reads the equipment's name, address, encryption type and starting
 * screen from the launching intent, and initData shows the name. The finish button shows a loading
 * dialog and passes the name, the typed password and a mapped security type to WifiConnector, with
 * this activity as the listener. On success the address is saved to ObjectBox if it is not already
 * there, ConnectEquipmentHolder is set, and the screen navigates according to where the scan
 * started. On failure it only dismisses the dialog and shows a toast.
 */
package com.pribetix.emergency.activity.equipment

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View

import com.tj24.easywifi.wifi.WifiConnector
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Equipment
import com.pribetix.emergency.data.Equipment_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.model.ConnectEquipment
import com.pribetix.emergency.utils.ActivityStack
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.ConnectEquipmentHolder

import io.objectbox.kotlin.boxFor
import io.objectbox.kotlin.query
import kotlinx.android.synthetic.main.activity_connect_equipment.*
import luyao.util.ktx.ext.toast

class ConnectEquipmentActivity : ToolbarActivity(), View.OnClickListener,
    TextWatcher, WifiConnector.WifiConnectListener {
    override fun getLayoutId(): Int =
        R.layout.activity_connect_equipment

    override fun getTitleId(): Int =
        R.string.connect_equipment

    override fun getToolbarTitleId(): Int =
        0

    override fun getActionTextId(): Int =
        0

    /**
     * Created in initData and used only by the finish click, so it is not ready before initData
     * has run.
     */
    private lateinit var wifiConnector: WifiConnector
    /**
     * Only read in onConnectSuccess, where it picks the navigation path after a successful
     * connection.
     */
    private lateinit var from_where: String
    private var equipmentName = ""
    private var equipmentAddress = ""
    /**
     * Stays -1 when the intent has no such extra, and the finish handler maps -1, like any
     * unlisted value, to security type 1.
     */
    private var encryptionType = -1
    /**
     * Reads the values that initData shows and that the finish click and onConnectSuccess later
     * use.
     */
    override fun initViews() {
        super.initViews()
        equipmentName = intent.getStringExtra(AppConstants.keyEquipmentName)
        equipmentAddress = intent.getStringExtra(AppConstants.keyEquipmentAddress)
        encryptionType = intent.getIntExtra(AppConstants.keyEquipmentEncryptType, -1)
        from_where = intent.getStringExtra(AppConstants.keyScanEquipmentFromWhere)
    }

    override fun initData() {
        super.initData()
        wifiConnector = WifiConnector(this)
        tv_equipment_name.text = equipmentName
    }

    override fun bindListeners() {
        super.bindListeners()
        fl_encryption.setOnClickListener(this)
        ed_pwd.addTextChangedListener(this)
        btn_finish.setOnClickListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_encryption.setOnClickListener(null)
        ed_pwd.removeTextChangedListener(this)
        btn_finish.setOnClickListener(null)
    }

    override fun onClick(v: View) {
        when (v) {
            fl_encryption -> {
                // The toggle compares inputType with the visible-password text type, which is
                // exactly what the else branch sets, so the two branches alternate.
                if (ed_pwd.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    iv_encryption.setImageResource(R.mipmap.display_pwd)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Puts back the default typeface, because the password input type would
                    // otherwise apply its own.
                    ed_pwd.typeface = Typeface.DEFAULT
                    // Changing inputType does not keep the cursor at the end, so it is placed
                    // after the last character again.
                    ed_pwd.setSelection(ed_pwd.text.length)
                } else {
                    iv_encryption.setImageResource(R.mipmap.hide_pwd)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    ed_pwd.setSelection(ed_pwd.text.length)
                }
            }
            btn_finish -> {
                // The dialog stays up until onConnectSuccess or onConnectFailed dismisses it.
                showLoadingDialog()
                // map the scanned encryption type to the connector's security type
                val securityType = when (encryptionType) {
                    // For example, encryptionType 1 gives 3, 3 gives 2, and -1 from a missing
                    // extra gives 1.
                    0, 1, 2 -> 3
                    3 -> 2
                    else -> 1
                }
                // The result comes back through this activity's onConnectSuccess or
                // onConnectFailed, because it passes itself as the listener.
                wifiConnector.connect(equipmentName, ed_pwd.text.toString(), securityType, this)
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the field itself rather than s, so an empty field disables the finish button.
        btn_finish.isEnabled = ed_pwd.text.isNotEmpty()
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onConnectSuccess() {
        val equipmentBox = ObjectBox.boxStore.boxFor<Equipment>()
        // store the equipment the first time its address is connected
        val savedEquipment = equipmentBox.query { equal(Equipment_.address, equipmentAddress) }.findFirst()
        if (savedEquipment == null) {
            // An id of 0L tells ObjectBox to assign a new id when the entity is put.
            equipmentBox.put(Equipment(0L, equipmentAddress))
        }
        // EquipmentSettingActivity reads this holder and replaces its name after a rename.
        ConnectEquipmentHolder.connectEquipment = ConnectEquipment(equipmentName, equipmentAddress)
        dismissLoadingDialog()
        toast(R.string.connect_equipment_successfully)
        // When the scan started from the main screen, the scan activity is closed by its class
        // name and then this one. Any other source opens MainActivity instead.
        when (from_where) {
            AppConstants.scanEquipmentFromMain -> {
                ActivityStack.finishActivitiesByName(listOf("ScanEquipmentActivity"))
                ActivityNavigator.finishActivity(this)
            }
            else -> ActivityNavigator.startActivity(this, MainActivity::class.java)
        }
    }

    /**
     * err is ignored, and the user only sees a fixed failure message.
     */
    override fun onConnectFailed(err: String?) {
        dismissLoadingDialog()
        toast(R.string.connect_equipment_failed)
    }

    override fun getContentBackground(): Int {
        return -1
    }
}
