/*
 * Edits a new name for the equipment, capped at 12 characters, with a counter of the characters
 * left. The Save action in the toolbar is enabled only while the field is not empty. Pressing it
 * returns the text as RESULT_OK under keyNickname and finishes, and EquipmentSettingActivity
 * applies the returned name.
 */
package com.pribetix.emergency.activity.equipment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View

import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants

import kotlinx.android.synthetic.main.activity_modify_equipment_name.*
import kotlinx.android.synthetic.main.activity_base.*

class ModifyEquipmentNameActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {
    override fun getLayoutId(): Int =
        R.layout.activity_modify_equipment_name

    override fun getTitleId(): Int =
        R.string.title_activity_equipment_name

    override fun getToolbarTitleId(): Int =
        0

    override fun bindListeners() {
        super.bindListeners()
        fl_action.setOnClickListener(this)
        ed_signature.addTextChangedListener(this)
    }

    override fun initData() {
        super.initData()
        // The 12 here and in the counter must match, so the counter stays between 0 and 12.
        ed_signature.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
        ed_signature.hint = ResourceUtils.getString(R.string.hint_input_nickname)
        // Sets the counter and the action state for any starting text, because onTextChanged fires
        // only on later edits. For example, 5 characters show 7.
        tv_count.text = (12 - ed_signature.text.length).toString()

        updateActionState()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_action.setOnClickListener(null)
        ed_signature.removeTextChangedListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            fl_action -> {
                val intent = Intent().apply {
                    // The text is sent as typed, without trimming.
                    putExtra(AppConstants.keyNickname, ed_signature.text.toString())
                }
                setResult(Activity.RESULT_OK, intent)
                ActivityNavigator.finishActivity(this)
            }
        }
    }

    override fun getActionTextId(): Int =
        R.string.save

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // s is the field's current text, so this matches the count set in initData.
        tv_count.text = (12 - s.length).toString()

        updateActionState()
    }

    // Called from initData and from every text change, so the Save action never stays enabled on
    // an empty field.
    private fun updateActionState() {
        fl_action.isEnabled = ed_signature.text.isNotEmpty()
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
}
