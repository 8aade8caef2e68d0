/*
 * Collects the account, nickname and password for registration and reports every edit to the
 * hosting activity through NicknamePwdListener. onAttach takes the host as that listener, and
 * initData then makes this fragment the click handler for three controls and the single text
 * watcher for all three fields. Because one watcher serves every field, each keystroke re-reads
 * and reports all three values, resizes their text and re-evaluates whether Next is enabled.
 * Clicks are dispatched by matching the clicked view against fresh lookups of each control.
 */
package com.pribetix.emergency.activity.register

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.pribetix.emergency.R
import com.pribetix.emergency.base.BaseFragment

class NicknamePwdFragment : BaseFragment(), View.OnClickListener, TextWatcher {
    private var listener: NicknamePwdListener? = null

    interface NicknamePwdListener {
        fun onNicknameChanged(nickname: String)
        fun onPasswordChanged(password: String)
        fun onAccountChanged(account: String)
        fun onNextClicked()
    }

    override fun getLayoutId(): Int = R.layout.fragment_nickname_pwd

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initData() {
        super.initData()
        requireView().findViewById<FrameLayout>(R.id.btn_login).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_next).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.fl_encryption).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.ed_account).addTextChangedListener(this)
        requireView().findViewById<EditText>(R.id.ed_nickname).addTextChangedListener(this)
        requireView().findViewById<EditText>(R.id.ed_pwd).addTextChangedListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The unchecked cast makes a host activity that does not implement NicknamePwdListener
        // fail with ClassCastException as soon as the fragment attaches.
        listener = context as NicknamePwdListener
    }

    override fun onClick(v: View) {
        // Each branch matches by equality against the view instance that findViewById returns, so
        // a click on any other view falls through with no effect.
        when(v) {
            requireView().findViewById<FrameLayout>(R.id.btn_login) -> {
                // This control leaves registration by finishing the whole host activity, not by
                // popping the fragment.
                activity?.finish()
            }
            requireView().findViewById<TextView>(R.id.btn_next) -> {
                listener?.onNextClicked()
            }
            requireView().findViewById<FrameLayout>(R.id.fl_encryption) -> {
                // 0x91: visible password text, 0x81: hidden password text
                if(requireView().findViewById<EditText>(R.id.ed_pwd).inputType == 0x00000091) {
                    requireView().findViewById<ImageView>(R.id.iv_encryption).setImageResource(R.mipmap.icon_eye)
                    requireView().findViewById<EditText>(R.id.ed_pwd).inputType = 0x00000081
                    // Only the hide branch resets the typeface; the show branch keeps whatever
                    // typeface the field has after its type change.
                    requireView().findViewById<EditText>(R.id.ed_pwd).typeface = Typeface.DEFAULT
                    // Moves the caret after the last character so that further typing appends to
                    // the existing password.
                    requireView().findViewById<EditText>(R.id.ed_pwd).setSelection(requireView().findViewById<EditText>(R.id.ed_pwd).text.length)
                } else {
                    // Any input type other than the visible one, including the field's initial
                    // type, lands here and is switched to visible with the closed-eye icon.
                    requireView().findViewById<ImageView>(R.id.iv_encryption).setImageResource(R.mipmap.ic_close_eye)
                    requireView().findViewById<EditText>(R.id.ed_pwd).inputType = 0x00000091
                    requireView().findViewById<EditText>(R.id.ed_pwd).setSelection(requireView().findViewById<EditText>(R.id.ed_pwd).text.length)
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Runs for whichever of the three fields changed, so the listener always receives the current
     * value of every field, even unchanged ones.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        listener?.onNicknameChanged(requireView().findViewById<EditText>(R.id.ed_nickname).text.toString())
        listener?.onPasswordChanged(requireView().findViewById<EditText>(R.id.ed_pwd).text.toString())
        listener?.onAccountChanged(requireView().findViewById<EditText>(R.id.ed_account).text.toString())
        // Empty fields drop to 12sp and filled fields use 16sp, for example account "a", nickname
        // "" and password "x" give sizes of 16, 12 and 16.
        requireView().findViewById<EditText>(R.id.ed_nickname).setTextSize(TypedValue.COMPLEX_UNIT_SP,
            if(requireView().findViewById<EditText>(R.id.ed_nickname).text.isNotEmpty()) 16F else 12F)
        requireView().findViewById<EditText>(R.id.ed_pwd).setTextSize(TypedValue.COMPLEX_UNIT_SP,
            if(requireView().findViewById<EditText>(R.id.ed_pwd).text.isNotEmpty()) 16F else 12F)
        requireView().findViewById<EditText>(R.id.ed_account).setTextSize(TypedValue.COMPLEX_UNIT_SP,
            if(requireView().findViewById<EditText>(R.id.ed_account).text.isNotEmpty()) 16F else 12F)
        // Next is enabled only when all three fields hold text, so the example above leaves it
        // disabled until a nickname is typed.
        requireView().findViewById<TextView>(R.id.btn_next).isEnabled =
            requireView().findViewById<EditText>(R.id.ed_account).text.isNotEmpty() &&
                    requireView().findViewById<EditText>(R.id.ed_nickname).text.isNotEmpty() &&
                    requireView().findViewById<EditText>(R.id.ed_pwd).text.isNotEmpty()
    }

    override fun afterTextChanged(s: Editable?) {}
}
