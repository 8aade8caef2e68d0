/*
 * Runs a two-step password change for the locally stored account, with its mode taken from an
 * intent extra. In the old-password mode the typed text is compared with the stored pwd. On a
 * match, this activity opens a fresh instance of itself in the new-password mode and finishes. In
 * the new-password mode the text is checked with isPassword, written to the account and saved
 * through the ObjectBox box. A text watcher keeps the action button disabled until enough text is
 * typed.
 */
package com.pribetix.emergency.activity.mine

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.View.OnClickListener
import android.widget.FrameLayout
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.isPassword
import io.objectbox.Box
import kotlinx.android.synthetic.main.activity_verify_pwd.*
import kotlinx.android.synthetic.main.activity_base.*
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast

class VerifyPwdActivity : ToolbarActivity(), OnClickListener, TextWatcher {

    /**
     * Empty until initViews reads the extra. Any value other than the two known types gives action
     * text 0 and makes the action click do nothing.
     */
    private var passwordType: String = ""
    private lateinit var accountBox: Box<Account>
    /**
     * Stays null if the lookup finds no entry. Both action branches are wrapped in account?.apply,
     * so they then do nothing.
     */
    private var account: Account? = null

    override fun getTitleId() = R.string.account_safe

    override fun getActionTextId() = if (passwordType == AppConstants.verifyPasswordTypeOld) {
        R.string.next_step
    } else if (passwordType == AppConstants.verifyPasswordTypeNew) {
        R.string.done
    } else {
        0
    }

    override fun getToolbarTitleId(): Int = 0

    override fun onClick(v: View) {
        when (v) {
            findViewById<FrameLayout>(R.id.fl_action) -> {
                if (passwordType == AppConstants.verifyPasswordTypeNew) {
                    if (!ed_pwd.text.toString().isPassword()) {
                        this@VerifyPwdActivity.toast(R.string.please_enter_new_pwd)
                        return
                    }
                    account?.apply {
                        pwd = ed_pwd.text.toString()
                        accountBox.put(this)
                        ActivityNavigator.finishActivity(this@VerifyPwdActivity)
                    }
                } else if (passwordType == AppConstants.verifyPasswordTypeOld) {
                    account?.apply {
                        // The comparison uses the untrimmed field text, so ' abc12345' does not
                        // match 'abc12345'.
                        if (pwd == ed_pwd.text.toString()) {
                            val intent = Intent(this@VerifyPwdActivity, VerifyPwdActivity::class.java)
                            intent.putExtra(AppConstants.keyPasswordType, AppConstants.verifyPasswordTypeNew)
                            ActivityNavigator.startActivityWithTransition(this@VerifyPwdActivity, VerifyPwdActivity::class.java, intent)
                            finish()
                        } else {
                            this@VerifyPwdActivity.toast(R.string.old_pwd_wrong)
                        }
                    }
                }
            }
            findViewById<FrameLayout>(R.id.fl_encryption) -> {
                // The current input type is the only record of visibility. Visible text switches
                // to hidden, and anything else switches to visible.
                if (ed_pwd.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    iv_encryption.setImageResource(R.drawable.btn_password_invisible)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Setting a password input type can switch the field to a monospace face, so
                    // the default typeface is restored here.
                    ed_pwd.typeface = Typeface.DEFAULT
                    // Changing the input type can reset the cursor, so it is moved back to after
                    // the last character.
                    ed_pwd.setSelection(ed_pwd.text.length)
                } else {
                    iv_encryption.setImageResource(R.drawable.btn_password_visible)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    ed_pwd.setSelection(ed_pwd.text.length)
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The button enables at 8 characters after trimming: ' abcdefg ' trims to 7 and stays
        // disabled, while 'abcdefgh' enables it. The isPassword check runs only on click in the
        // new-password mode.
        fl_action.isEnabled = ed_pwd.text.trim().length >= 8
        // Typed text shows at 18sp, while an empty field drops to 12sp so the hint appears
        // smaller.
        ed_pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (ed_pwd.text.isNotEmpty()) 18f else 12f)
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
        // The button starts disabled and only the text watcher enables it.
        fl_action.isEnabled = false

        if (passwordType == AppConstants.verifyPasswordTypeOld) {
            ed_pwd.setHint(R.string.please_enter_old_pwd)
        } else {
            ed_pwd.setHint(R.string.please_enter_new_pwd)
        }
        ed_pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (ed_pwd.text.isNotEmpty()) 18f else 12f)
        accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
        // The account id comes from shared preferences, with -1 as the default when none is
        // stored.
        account = accountBox.get(getSpValue(AppConstants.prefAccountId, -1L))
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_action.setOnClickListener(null)
        fl_encryption.setOnClickListener(null)
        ed_pwd.removeTextChangedListener(this)
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun getLayoutId(): Int = R.layout.activity_verify_pwd

}
