/*
 * Shows a recovered password and lets the user copy it to the clipboard. initViews reads the
 * password from the keyPwd intent extra. initData then closes any open InputQuestionActivity
 * through ActivityStack and formats the password into tv_password, so initViews must run first.
 * The login button only finishes this page.
 */
package com.pribetix.emergency.activity.find

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ActivityStack
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.password_activity.*
import luyao.util.ktx.ext.toast

/**
 * 密码展示页面，可在此界面复制密码
 */
class PasswordActivity : ToolbarActivity(), View.OnClickListener {

    /**
     * Empty until initViews fills it from the intent.
     */
    private var password: String = ""

    override fun getLayoutId(): Int = R.layout.password_activity

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0

    override fun getTitleId(): Int = 0

    override fun onClick(v: View) {
        when (v) {
            btn_login -> {
                //  登录
                ActivityNavigator.finishActivity(this)
            }

            tv_copy -> {
                //  复制密码
                val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Builds a plain-text clip labelled "Label" that holds the password.
                val clip = ClipData.newPlainText("Label", password)
                clipboard.setPrimaryClip(clip)
                toast(ResourceUtils.getString(R.string.copySuccess))
            }
        }
    }

    override fun initViews() {
        super.initViews()
        password = intent.getStringExtra(AppConstants.keyPwd)
    }

    override fun initData() {
        super.initData()
        // Finishes the question page by its class name, so going back does not return to it;
        // renaming InputQuestionActivity means changing this string too.
        ActivityStack.finishActivitiesByName(listOf("InputQuestionActivity"))
        tv_password.text = ResourceUtils.getFormattedString(R.string.tvPasswordField, password)
    }

    override fun bindListeners() {
        super.bindListeners()
        btn_login.setOnClickListener(this)
        tv_copy.setOnClickListener(this)
    }

    /**
     * Clears both listeners that bindListeners set.
     */
    override fun unbindListeners() {
        super.unbindListeners()
        btn_login.setOnClickListener(null)
        tv_copy.setOnClickListener(null)
    }

    override fun getContentBackground(): Int = -1
}
