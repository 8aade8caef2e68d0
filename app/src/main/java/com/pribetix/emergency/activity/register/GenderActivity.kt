/*
 * Offers two gender choices and returns the chosen one to the caller with RESULT_OK. Each tap puts
 * the man or woman string from resources under keyGender and finishes, so callers receive display
 * text rather than a code. Listeners are attached in bindListeners and cleared in unbindListeners.
 */
package com.pribetix.emergency.activity.register

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.View.OnClickListener
import android.widget.FrameLayout
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_agender.*
import kotlinx.android.synthetic.main.activity_base.*

class GenderActivity : ToolbarActivity(), OnClickListener {

    override fun onClick(v: View) {
        // The clicked view is matched against fresh findViewById lookups of the registered
        // containers.
        when (v) {
            findViewById<FrameLayout>(R.id.fl_man) -> {
                clearSelection()
                val intent = Intent()
                // The value depends on the device language, because it is read from string
                // resources at click time.
                intent.putExtra(AppConstants.keyGender, ResourceUtils.getString(R.string.man))
                setResult(Activity.RESULT_OK, intent)
                ActivityNavigator.finishActivity(this)
            }
            findViewById<FrameLayout>(R.id.fl_woman) -> {
                clearSelection()
                val intent = Intent()
                intent.putExtra(AppConstants.keyGender, ResourceUtils.getString(R.string.woman))
                setResult(Activity.RESULT_OK, intent)
                ActivityNavigator.finishActivity(this)
            }
            findViewById<FrameLayout>(R.id.fl_action) -> {

            }
        }
    }

    override fun bindListeners() {
        super.bindListeners()
        fl_man.setOnClickListener(this)
        fl_woman.setOnClickListener(this)
        fl_action.setOnClickListener(this)
    }

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0

    override fun getTitleId(): Int = R.string.current_gender

    override fun initData() {
        super.initData()
        clearSelection()
    }

    override fun unbindListeners() {
        super.unbindListeners()
        // Removes the three click listeners set in bindListeners.
        fl_man.setOnClickListener(null)
        fl_woman.setOnClickListener(null)
        fl_action.setOnClickListener(null)
    }

    override fun getLayoutId(): Int = R.layout.activity_agender

    private fun clearSelection() {
    }

    // The country, head image and password screens return the same fixed background color.
    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }
}
