/*
 * Settings screen for the connected equipment with two entries, one for its name and one for its
 * password. The name entry opens ModifyEquipmentNameActivity for a result, and onActivityResult
 * writes the returned name into the ConnectEquipment held by ConnectEquipmentHolder. The password
 * entry opens VerifyEquipmentPwdActivity in old-password mode, and that screen then continues to
 * the new-password step.
 */
package com.pribetix.emergency.activity.equipment

import android.content.Intent
import android.graphics.Color
import android.view.View

import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.ConnectEquipmentHolder

import kotlinx.android.synthetic.main.activity_equipment_setting.*

class EquipmentSettingActivity : ToolbarActivity(), View.OnClickListener {

    override fun getLayoutId(): Int =
        R.layout.activity_equipment_setting

    override fun getTitleId(): Int =
        R.string.title_activity_equipment_setting

    override fun getToolbarTitleId(): Int =
        0

    override fun getActionTextId(): Int =
        0

    override fun bindListeners() {
        super.bindListeners()
        fl_equipment_name.setOnClickListener(this)
        fl_equipment_pwd.setOnClickListener(this)
    }

    override fun initData() {
        super.initData()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_equipment_name.setOnClickListener(null)
        fl_equipment_pwd.setOnClickListener(null)
    }

    override fun onClick(v: View) {
        when (v) {
            fl_equipment_name -> {
                // No extras are passed, and the request code must match the one that
                // onActivityResult checks.
                ActivityNavigator.startActivityForResult(this, ModifyEquipmentNameActivity::class.java, null, AppConstants.requestCode10000)
            }
            fl_equipment_pwd -> {
                val intent = Intent(this, VerifyEquipmentPwdActivity::class.java).apply {
                    // Old-password mode makes the next screen ask for the current password before
                    // it moves on to the new one.
                    putExtra(AppConstants.keyPasswordType, AppConstants.verifyPasswordTypeOld)
                }
                ActivityNavigator.startActivityWithTransition(this, VerifyEquipmentPwdActivity::class.java, intent)
            }
        }
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    /** ModifyEquipmentNameActivity returns the new name under keyNickname: it becomes the connected equipment's name. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val name = data?.getStringExtra(AppConstants.keyNickname)
        val equipment = ConnectEquipmentHolder.connectEquipment
        // All four conditions must hold. A cancelled edit, a missing name or no connected
        // equipment leaves the holder unchanged. Otherwise a copy with the new name replaces the
        // stored object.
        if (requestCode == AppConstants.requestCode10000 && resultCode == RESULT_OK && name != null && equipment != null) {
            ConnectEquipmentHolder.connectEquipment = equipment.copy(name = name)
        }
    }
}
