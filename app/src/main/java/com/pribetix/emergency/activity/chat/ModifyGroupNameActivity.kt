/*
 * Edits a group name of at most 16 characters and hands it back to the calling activity. The
 * current name arrives as the keyGroupName extra and is placed in the field with the cursor at its
 * end. On submit, the field text is returned under the same key with RESULT_OK and the activity
 * finishes. The activity is its own TextWatcher: each edit refreshes a remaining-character counter
 * and enables submit only while the field is not empty.
 */
package com.pribetix.emergency.activity.chat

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

import kotlinx.android.synthetic.main.activity_add_signature.*
import kotlinx.android.synthetic.main.activity_base.fl_action

class ModifyGroupNameActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {

    private var signature: String? = null

    override fun getLayoutId() = R.layout.activity_add_signature

    override fun getToolbarTitleId() = 0

    override fun getTitleId() = R.string.group_name

    override fun getActionTextId() = R.string.submit

    override fun onClick(v: View) {
        if (v == fl_action) {
            val intent = Intent()
            // The text is returned as typed, even when it matches the name passed in.
            intent.putExtra(AppConstants.keyGroupName, ed_signature.text.toString())
            setResult(Activity.RESULT_OK, intent)
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The counter shows how many of the 16 characters are left; for example, 10 typed
        // characters show 6.
        tv_count.text = "${16 - s.length}"
        fl_action.isEnabled = ed_signature.text.isNotEmpty()
    }

    override fun bindListeners() {
        super.bindListeners()
        fl_action.setOnClickListener(this)
        ed_signature.addTextChangedListener(this)
    }

    override fun initViews() {
        super.initViews()
        signature = intent.getStringExtra(AppConstants.keyGroupName)
        if (!signature.isNullOrEmpty()) {
            ed_signature.setText(signature)
            // signature is known to be non-null here because of the isNullOrEmpty check above.
            ed_signature.setSelection(signature!!.length)
        }
    }

    override fun initData() {
        super.initData()
        // The length filter caps further input at 16 characters, matching the counter's base.
        ed_signature.filters = arrayOf(InputFilter.LengthFilter(16))
        ed_signature.hint = ResourceUtils.getString(R.string.input_group_name)
        // Sets the counter for text already in the field, since the watcher only runs on later
        // edits; a 5-character name shows 11.
        tv_count.text = "${16 - ed_signature.text.length}"
    }

    override fun getContentBackground() = Color.parseColor("#F9F8FD")

    override fun unbindListeners() {
        super.unbindListeners()
        fl_action.setOnClickListener(null)
        ed_signature.removeTextChangedListener(this)
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) { }

    override fun afterTextChanged(s: Editable?) { }
}
