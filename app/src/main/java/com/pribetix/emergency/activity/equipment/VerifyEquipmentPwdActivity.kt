/*
 * Serves both steps of a password change, with the step chosen by the keyPasswordType extra. In
 * old-password mode the action, labelled Next, opens a new instance in new-password mode and
 * finishes this one. In new-password mode the action, labelled Confirm, only finishes. Either way
 * the action starts disabled and is enabled once the trimmed input reaches 8 characters, and the
 * eye button switches between hidden and visible text.
 */
package com.pribetix.emergency.activity.equipment

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View

import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants

import kotlinx.android.synthetic.main.activity_verify_equipment_pwd.*
import kotlinx.android.synthetic.main.activity_base.*

class VerifyEquipmentPwdActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {

    // Empty until initViews reads the extra, and it drives the action label, the hint and the
    // click behaviour.
    private var passwordType = ""

    override fun getLayoutId(): Int =
        R.layout.activity_verify_equipment_pwd

    override fun getTitleId(): Int =
        R.string.title_activity_equipment_pwd

    override fun getToolbarTitleId(): Int =
        0

    // Any value other than the two known types gives 0.
    override fun getActionTextId(): Int =
        when (passwordType) {
            AppConstants.verifyPasswordTypeOld -> R.string.next
            AppConstants.verifyPasswordTypeNew -> R.string.confirm
            else -> 0
        }

    override fun bindListeners() {
        super.bindListeners()
        fl_action.setOnClickListener(this)
        fl_encryption.setOnClickListener(this)
        ed_pwd.addTextChangedListener(this)
    }

    override fun initViews() {
        super.initViews()
        passwordType = intent.getStringExtra(AppConstants.keyPasswordType)
    }

    override fun initData() {
        super.initData()
        // Stays disabled until onTextChanged sees at least 8 trimmed characters.
        fl_action.isEnabled = false
        if (passwordType == AppConstants.verifyPasswordTypeOld) {
            ed_pwd.setHint(R.string.hint_old_password)
        } else {
            ed_pwd.setHint(R.string.set_new_password_hint)
        }
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_action.setOnClickListener(null)
        fl_encryption.setOnClickListener(null)
        ed_pwd.removeTextChangedListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            fl_action -> {
                // New mode is the last step, so finishing returns to whatever screen started the
                // sequence.
                if (passwordType == AppConstants.verifyPasswordTypeNew) {
                    ActivityNavigator.finishActivity(this)
                } else if (passwordType == AppConstants.verifyPasswordTypeOld) {
                    val intent = Intent(this, VerifyEquipmentPwdActivity::class.java).apply {
                        putExtra(AppConstants.keyPasswordType, AppConstants.verifyPasswordTypeNew)
                    }
                    ActivityNavigator.startActivityWithTransition(this, VerifyEquipmentPwdActivity::class.java, intent)
                    // Finishing the old-password step means Back from the new-password step skips
                    // it.
                    finish()
                }

            }
            fl_encryption -> {
                // Same visibility toggle as in ConnectEquipmentActivity: the comparison matches
                // what the else branch sets, so the two branches alternate.
                if (ed_pwd.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    iv_encryption.setImageResource(R.mipmap.display_pwd)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    ed_pwd.typeface = Typeface.DEFAULT
                    ed_pwd.setSelection(ed_pwd.text.length)
                } else {
                    iv_encryption.setImageResource(R.mipmap.hide_pwd)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    ed_pwd.setSelection(ed_pwd.text.length)
                }
            }
        }
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Spaces at either end do not count. For example, " abcdefg " trims to 7 characters and
        // leaves the action disabled, while 8 characters enable it.
        fl_action.isEnabled = ed_pwd.text.trim().length >= 8
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
}
