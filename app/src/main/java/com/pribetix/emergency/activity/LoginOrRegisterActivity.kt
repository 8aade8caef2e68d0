/*
 * Entry screen that offers login and registration behind a protocol-acceptance toggle. The toggle
 * starts from the saved preference, flips when its row or text is tapped, and its icon is redrawn
 * after every change. The trailing link part of the protocol text opens the protocol screen. Login
 * and register only proceed when the toggle is on, and each then saves the acceptance so the next
 * visit starts checked. Otherwise a toast asks the user to accept.
 */
package com.pribetix.emergency.activity

import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.login.LoginActivity
import com.pribetix.emergency.activity.register.RegisterActivity
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.SpanUtils
import com.pribetix.emergency.utils.chat.AppConstants
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue
import luyao.util.ktx.ext.toast

/**
 * 登录注册页面
 */
class LoginOrRegisterActivity : NoToolbarActivity(), View.OnClickListener {

    /**
     * Holds the toggle state, which is only persisted when login or register is pressed; flipping
     * it alone is not saved.
     */
    private var protocolAccepted = false

    override fun getLayoutId() = R.layout.activity_login_or_register

    override fun bindListeners() {
        super.bindListeners()
        findViewById<LinearLayout>(R.id.ll_protocol).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_protocol_text).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_login).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.btn_register).setOnClickListener(this)
    }

    override fun initViews() {
        super.initViews()
        // Defaults to false when the preference was never written, so a new user starts unchecked.
        protocolAccepted = getSpValue(AppConstants.prefFirstProtocol, false)
    }

    override fun initData() {
        super.initData()
        // Clears the highlight drawn behind a tapped clickable span.
        findViewById<TextView>(R.id.tv_protocol_text).highlightColor = Color.TRANSPARENT
        //协议文字，后段可点击打开协议页面
        val spanUtils = SpanUtils.with(findViewById<TextView>(R.id.tv_protocol_text))
        // The plain lead-in text is appended first and the link text second, so the colour and
        // click styling set next apply to the link part.
        spanUtils.append(ResourceUtils.getString(R.string.protocol_text))
        spanUtils.append(ResourceUtils.getString(R.string.protocol_link))
        spanUtils.setForegroundColor(Color.BLACK)
        spanUtils.setClickSpan(object : ClickableSpan() {
            // Draws the link in the protocol link colour with no underline or background,
            // replacing the span's default link look.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ResourceUtils.getColor(R.color.color_protocol_link)
                ds.isUnderlineText = false
                ds.bgColor = Color.TRANSPARENT
            }

            override fun onClick(widget: View) {
                val intent = Intent(this@LoginOrRegisterActivity, ProtocolActivity::class.java)
                intent.putExtra(AppConstants.keyType, AppConstants.listCodeZero)
                // The protocol screen is passed keyType with listCodeZero in the intent.
                ActivityNavigator.startActivityWithTransition(this@LoginOrRegisterActivity, ProtocolActivity::class.java, intent)
            }
        })
        // create() finishes the spanned text for the view given to with(). The toggle icon is then
        // synced to the state loaded in initViews, which runs before this.
        spanUtils.create()
        updateProtocolSwitch()
    }

    /**
     * 弹出请确保协议被同意
     */
    private fun showProtocolRequired() {
        toast(R.string.please_accept_protocol)
    }

    private fun updateProtocolSwitch() {
        findViewById<ImageView>(R.id.iv_protocol_switch).setImageResource(if (protocolAccepted) R.mipmap.icon_protocol_selected else R.mipmap.icon_protocol_unselected)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        findViewById<LinearLayout>(R.id.ll_protocol).setOnClickListener(null)
        findViewById<TextView>(R.id.tv_protocol_text).setOnClickListener(null)
        findViewById<TextView>(R.id.btn_login).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.btn_register).setOnClickListener(null)

    }

    override fun onClick(v: View) {
        when (v) {
            // The row and its text are both toggle targets, matched by comparing the clicked view
            // with freshly looked-up views.
            findViewById<TextView>(R.id.tv_protocol_text), findViewById<LinearLayout>(R.id.ll_protocol) -> {
                protocolAccepted = !protocolAccepted
                updateProtocolSwitch()
            }
            // Acceptance is saved before leaving, so later visits start with the toggle on; login
            // is opened with a transition and a keyAccount extra.
            findViewById<TextView>(R.id.btn_login) -> if (protocolAccepted) {
                putSpValue(AppConstants.prefFirstProtocol, true)
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra(AppConstants.keyAccount, "")
                ActivityNavigator.startActivityWithTransition(this, LoginActivity::class.java, intent)
            } else {
                showProtocolRequired()
            }
            // Uses the same gate as login, but opens registration without a transition or extras.
            findViewById<FrameLayout>(R.id.btn_register) -> if (protocolAccepted) {
                putSpValue(AppConstants.prefFirstProtocol, true)
                ActivityNavigator.startActivity(this, RegisterActivity::class.java)
            } else {
                showProtocolRequired()
            }
            else -> {
            }
        }
    }
}
