/*
 * Hides an activity's soft keyboard: if any view has focus, focus moves to a zero-size EditText
 * that is tagged and kept on the decor view for reuse, and that view then asks the keyboard to
 * hide.
 */
package com.pribetix.emergency.utils.extension

import android.app.Activity
import android.view.ViewGroup
import android.widget.EditText

/**
 * 隐藏软键盘
 */
inline fun Activity.hideSoftInput() {
    var v = currentFocus
    if (v != null) {
        window.decorView.let {
            v = it.findViewWithTag("keyboardTagView")
            if (v == null) {
                v = EditText(this).also { editText ->
                    editText.tag = "keyboardTagView"
                    (it as ViewGroup).addView(editText, 0, 0)
                }
            }
            v!!.requestFocus()
        }
    }
    v?.hideSoftInput()
}
