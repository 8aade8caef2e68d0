/*
 * Login screen that looks up the typed login name in the ObjectBox Account store, compares the
 * stored pwd with the typed password, and on a match saves the account's id and sole to shared
 * preferences before opening MainActivity. The box is lateinit and assigned in initData, so it
 * must be set before any click reaches attemptLogin or forgetPassword. One click handler serves
 * the visibility toggle, the login button and the forgot-password button, and one TextWatcher
 * serves both input fields; bindListeners and unbindListeners attach and detach them as a matching
 * pair.
 */
package com.pribetix.emergency.activity.login

import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.find.InputQuestionActivity
import com.pribetix.emergency.activity.main.MainActivity
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Account_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.Box
import kotlinx.android.synthetic.main.activity_login.*
import luyao.util.ktx.ext.sp.putSpValue
import luyao.util.ktx.ext.toast

class LoginActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {

    private lateinit var accountBox: Box<Account>

    override fun unbindListeners() {
        super.unbindListeners()
        fl_encryption.setOnClickListener(null)
        btn_login.setOnClickListener(null)
        btn_forget_pwd.setOnClickListener(null)
        ed_account.removeTextChangedListener(this)
        ed_pwd.removeTextChangedListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            fl_encryption -> {
                // A visible-password input type means the text is shown, so this branch masks it;
                // any other input type falls to the else branch, which reveals the text.
                if (ed_pwd.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    iv_encryption.setImageResource(R.drawable.ic_hide_pwd_light)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Only the masking branch resets the typeface; the reveal branch keeps
                    // whatever typeface the field already has.
                    ed_pwd.typeface = Typeface.DEFAULT
                    ed_pwd.setSelection(ed_pwd.text.length)
                } else {
                    iv_encryption.setImageResource(R.drawable.ic_hide_pwd)
                    ed_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    ed_pwd.setSelection(ed_pwd.text.length)
                }
            }
            btn_login -> {
                attemptLogin()
            }
            btn_forget_pwd -> {
                forgetPassword()
            }
        }
    }

    /**
     * 忘记密码
     */
    private fun forgetPassword() {
        if (ed_account.text.isNotEmpty()) {
            // Exact match on the login name; findFirst returns the first match or null, so
            // duplicate names do not fail here, unlike the findUnique call in attemptLogin.
            val uAccBox = accountBox.query().apply {
                equal(Account_.loginAccount, ed_account.text.toString())
            }.build()
            val uAcc: Account? = uAccBox.findFirst()
            if (uAcc != null) {
                val intent = Intent(this, InputQuestionActivity::class.java)
                // The next screen gets only the account id, under AppConstants.keyId.
                intent.putExtra(AppConstants.keyId, uAcc.id)
                ActivityNavigator.startActivityWithTransition(this, InputQuestionActivity::class.java, intent)
            } else {
                toast(R.string.str_account_not_exist)
            }
        } else
            toast(R.string.str_alert_empty_account)
    }

    /**
     * 登录事件
     */
    private fun attemptLogin() {
        //检查数据库中是否存在相同的登录名
        val uAccBox = accountBox.query().apply {
            equal(Account_.loginAccount, ed_account.text.toString())
        }.build()
        // findUnique returns null when no record matches, and ObjectBox throws if more than one
        // record has this login name.
        val uAcc: Account? = uAccBox.findUnique()
        if (uAcc == null) {
            // An unknown name and a wrong password both end with this same str_incorrect_account
            // toast.
            toast(R.string.str_incorrect_account)
        } else {
            // Plain string equality with the stored pwd field, so case and surrounding spaces
            // count.
            if (uAcc.pwd == ed_pwd.text.toString()) {
                //保存当前登录账号的 id 和 sole
                putSpValue(AppConstants.prefAccountId, uAcc.id)
                putSpValue(AppConstants.prefAccountSole, uAcc.sole)
                // Nothing here finishes this activity after starting MainActivity.
                ActivityNavigator.startActivity(this, MainActivity::class.java)
            } else
                toast(R.string.str_incorrect_account)
        }
    }

    override fun bindListeners() {
        super.bindListeners()
        fl_encryption.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        btn_forget_pwd.setOnClickListener(this)
        ed_account.addTextChangedListener(this)
        ed_pwd.addTextChangedListener(this)
    }

    override fun afterTextChanged(p0: Editable?) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Runs for edits in either field and recomputes both: each field shows 16sp text when
     * non-empty and 12sp when empty.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        ed_account.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (ed_account.text.length > 0) 16F else 12F)
        ed_pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (ed_pwd.text.length > 0) 16F else 12F)
        // Login is enabled only when the account is non-empty and the password has at least 8
        // characters, e.g. account "a" with a 7-character password stays disabled and typing the
        // 8th character enables it.
        btn_login.isEnabled = ed_account.text.isNotEmpty() && ed_pwd.text.length >= 8
    }

    override fun getLayoutId(): Int =
        R.layout.activity_login

    override fun getContentBackground(): Int =
        -1

    override fun getActionTextId(): Int =
        0

    override fun getTitleId(): Int =
        R.string.str_login

    override fun getToolbarTitleId(): Int =
        0

    override fun initViews() {
        super.initViews()
        //从 Intent 中读取传入的账号
        val account = intent.getStringExtra(AppConstants.keyAccount)
        // A null or empty extra leaves the account field as laid out.
        if (!account.isNullOrEmpty()) {
            ed_account.setText(account)
            ed_account.setSelection(account.length)
            // Same size rule as onTextChanged; the text was just set to a non-empty value, so this
            // always yields 16sp.
            ed_account.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (ed_account.text.length > 0) 16F else 12F)
        }
    }

    override fun initData() {
        super.initData()
        // Both lookups read this lateinit box, so it must be assigned before the first click.
        accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
    }
}
