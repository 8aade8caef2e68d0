/*
 * Lets the user edit a nickname and returns it to the caller as an activity result. initViews
 * fills the field from the keyNickname extra. initData caps input at 8 characters and shows how
 * many remain, and the TextWatcher callback keeps that counter, the save action's enabled state
 * and the text size in step as the user types. Save checks the text with isNickName. On failure it
 * shows the rule as a toast; otherwise it sets RESULT_OK with the text under keyNickname and
 * finishes.
 */
package com.pribetix.emergency.activity.mine

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.isNickName

import luyao.util.ktx.ext.toast

class ModifyNicknameActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {
    /**
     * Nickname given by the caller, or null when the caller sent none.
     */
    private var initialText: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_modify_nickname
    }

    override fun getActionTextId(): Int {
        return R.string.save
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getTitleId(): Int {
        return R.string.title_modify_nickname
    }

    override fun bindListeners() {
        super.bindListeners()

        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(this)

        findViewById<EditText>(R.id.ed_signature).addTextChangedListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()

        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(null)

        findViewById<EditText>(R.id.ed_signature).removeTextChangedListener(this)
    }

    override fun initViews() {
        super.initViews()

        initialText = intent.getStringExtra(AppConstants.keyNickname)
        if (!initialText.isNullOrEmpty()) {
            findViewById<EditText>(R.id.ed_signature).setText(initialText!!)
            // Puts the cursor at the end so typing continues after the existing name.
            findViewById<EditText>(R.id.ed_signature).setSelection(initialText!!.length)
        }
    }

    override fun initData() {
        super.initData()

        // This 8 must match the 8 used for the counter below and in onTextChanged, or the
        // remaining count shown will be wrong.
        findViewById<EditText>(R.id.ed_signature).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(8))

        findViewById<EditText>(R.id.ed_signature).hint = ResourceUtils.getString(R.string.nickname_rule)
        // Shows the characters left; for example, a 5-character name in the field gives 3.
        findViewById<TextView>(R.id.tv_count).text = (8 - findViewById<EditText>(R.id.ed_signature).text.length).toString()
        // Uses 18sp once there is text, and 12sp while the field is empty and its hint is showing.
        findViewById<EditText>(R.id.ed_signature).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                if (findViewById<EditText>(R.id.ed_signature).text.isNotEmpty()) 18f else 12f)
    }

    override fun onClick(v: View) {
        when (v) {
            findViewById<FrameLayout>(R.id.fl_action) -> {
                // The length filter only limits size; the nickname rules themselves are checked
                // here, at save time.
                if (!findViewById<EditText>(R.id.ed_signature).text.toString().isNickName()) {
                    toast(R.string.nickname_rule)
                    return
                }
                val intent = Intent()
                intent.putExtra(AppConstants.keyNickname, findViewById<EditText>(R.id.ed_signature).text.toString())
                setResult(RESULT_OK, intent)
                ActivityNavigator.finishActivity(this)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * s holds the whole new text, so 8 - s.length is the remaining count, and the save action is
     * disabled whenever the field becomes empty.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        findViewById<TextView>(R.id.tv_count).text = (8 - s.length).toString()
        findViewById<FrameLayout>(R.id.fl_action).isEnabled = findViewById<EditText>(R.id.ed_signature).text.isNotEmpty()
        findViewById<EditText>(R.id.ed_signature).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                if (findViewById<EditText>(R.id.ed_signature).text.isNotEmpty()) {
                    18f
                } else {
                    12f
                })
    }
}
