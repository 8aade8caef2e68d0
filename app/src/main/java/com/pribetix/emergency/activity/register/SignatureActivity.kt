/*
 * Edits a signature string and hands it back to the screen that started this activity. initData
 * prefills the field from the intent extra stored under AppConstants.keySignature. Tapping the
 * action frame returns the current text under that same key with RESULT_OK and finishes through
 * ActivityNavigator. bindListeners and unbindListeners attach and detach the same click and text
 * listeners as a pair.
 */
package com.pribetix.emergency.activity.register

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants

class SignatureActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {
    private var initialSignature: String? = null

    override fun getLayoutId(): Int = R.layout.activity_signature

    override fun onClick(v: View) {
        if(v == findViewById<FrameLayout>(R.id.fl_action)) {
            val intent = Intent()
            // The text is sent back as typed, with no trimming and no length check.
            intent.putExtra(AppConstants.keySignature, findViewById<EditText>(R.id.ed_signature)
                .text
                .toString())
            setResult(RESULT_OK, intent)
            ActivityNavigator.finishActivity(this)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Remaining characters out of a 30 character budget
        val view: TextView = findViewById(R.id.tv_count)
        // Shows how many characters remain out of 30, computed from the full text on every change;
        // a 12-character signature displays 18.
        view.setText((30 - s.length).toString())
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun bindListeners() {
        super.bindListeners()
        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(this)
        findViewById<EditText>(R.id.ed_signature).addTextChangedListener(this)
    }

    override fun initData() {
        super.initData()
        initialSignature = intent.getStringExtra(AppConstants.keySignature)
        // A missing or empty extra leaves the field blank, so the counter keeps whatever the
        // layout shows until the first edit.
        if(!initialSignature.isNullOrEmpty()) {
            findViewById<EditText>(R.id.ed_signature).setText(initialSignature)
            // The check above guarantees a non-null value here, and the caret lands after the
            // prefilled text.
            findViewById<EditText>(R.id.ed_signature).setSelection(initialSignature!!.length)
        }
    }

    override fun unbindListeners() {
        super.unbindListeners()
        // Clears the click listener and removes this watcher, undoing exactly what bindListeners
        // attached.
        findViewById<FrameLayout>(R.id.fl_action).setOnClickListener(null)
        findViewById<EditText>(R.id.ed_signature).removeTextChangedListener(this)
    }

    override fun getActionTextId(): Int = R.string.title_done

    override fun getTitleId(): Int = R.string.signature

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getContentBackground(): Int = Color.parseColor("#F9F8FD")
}
