package com.pribetix.emergency.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.utils.ActivityStack
import com.pribetix.emergency.utils.dialog.DialogUtils

abstract class BaseActivity : AppCompatActivity(), LayoutSource {

    private var loadingDialog: Dialog? = null

    protected var activityContext: Context? = null
        private set
    protected val tagName: String = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers every activity with ActivityStack; onDestroy pops it again, so each subclass
        // stays tracked for its whole lifetime.
        ActivityStack.addActivity(this)
        this.activityContext = this
        ImmersionBar
            .with(this)
            .statusBarColorInt(Color.WHITE)
            .autoStatusBarDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        activityContext = null
        dismissLoadingDialog()
        unbindListeners()
        ActivityStack.removeActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Listeners are rebound on every resume, but unbound only in onDestroy, so bindListeners
        // must tolerate being called repeatedly.
        bindListeners()
    }

    private fun buildLoadingDialog() {
        loadingDialog = DialogUtils.createDialog(this)
        loadingDialog?.setContentView(
            layoutInflater.inflate(
                R.layout.dialog_loading,
                window.decorView as ViewGroup,
                false
            )
        )
        // The second call overrides the first, so the loading dialog is never dismissed by an
        // outside touch.
        loadingDialog?.setCanceledOnTouchOutside(true)
        loadingDialog?.setCanceledOnTouchOutside(false)
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    fun showLoadingDialog() {
        // The dialog is built lazily on first show and reused afterwards; dismissLoadingDialog
        // does nothing before that.
        if (null == loadingDialog) {
            buildLoadingDialog()
        }
        loadingDialog?.show()
    }

    open fun initViews() {}
    open fun bindListeners() {}
    open fun unbindListeners() {}
    open fun initData() {}

    /**
     * Runs after initData (see NoToolbarActivity/ToolbarActivity), for view setup that needs the
     * values initData has read.
     */
    open fun initView() {}

    override fun getLayoutId(): Int = 0

    val logTag: String get() = tagName
}
