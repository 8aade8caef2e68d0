/*
 * A settings screen for the broadcast group with two choices, kept in shared preferences. One is a
 * pair of exclusive answer modes, real-time or change-video, and the other is a not-reminder
 * switch. initData loads both preferences into fields and draws the views from those fields. Each
 * effective click writes the preference, redraws, and sends a broadcastGroupSettingChange
 * broadcast so that other components can reload it.
 */
package com.pribetix.emergency.activity.chat

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.activity_broadcast_setting.*
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue

class BroadcastSettingActivity : ToolbarActivity(), View.OnClickListener {

    /**
     * Mirrors prefBroadcastGroupNotReminder and chooses the on or off switch icon.
     */
    private var switchOn = false
    /**
     * Mirrors prefBroadcastGroupRealTimeAnswer and chooses which mode check icon is shown.
     */
    private var realTimeMode = true

    override fun getLayoutId(): Int = R.layout.activity_broadcast_setting

    override fun bindListeners() {
        super.bindListeners()
        fl_real_time.setOnClickListener(this)
        fl_change_video.setOnClickListener(this)
        iv_switch.setOnClickListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_real_time.setOnClickListener(null)
        fl_change_video.setOnClickListener(null)
        iv_switch.setOnClickListener(null)
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }

    override fun initData() {
        super.initData()
        // These defaults must match the ones used in onClick, so that a missing preference means
        // switch off and real-time mode everywhere.
        switchOn = getSpValue(AppConstants.prefBroadcastGroupNotReminder, false)
        realTimeMode = getSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, true)
        updateVideoModeViews()
        updateSwitchIcon()
    }

    /**
     * Views are matched by reference identity against the synthetic view properties.
     */
    override fun onClick(v: View) {
        when {
            v === fl_real_time -> {
                // Checks the stored preference rather than the field, so tapping the mode already
                // active does nothing. For example, with the stored value true, a tap on
                // fl_real_time writes nothing and sends no broadcast.
                if (!getSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, true)) {
                    realTimeMode = true
                    updateVideoModeViews()
                    putSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, true)
                    // The broadcast is sent only after putSpValue, so a receiver that reads the
                    // preference sees the new mode.
                    sendBroadcast(Intent(AppConstants.broadcastGroupSettingChange))
                    // Keeps the static CommunicationService flag equal to the selected mode: true
                    // for real-time, false for change-video.
                    CommunicationService.isPlayBroadcastVoice = true
                }
            }
            v === fl_change_video -> {
                if (getSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, true)) {
                    realTimeMode = false
                    updateVideoModeViews()
                    putSpValue(AppConstants.prefBroadcastGroupRealTimeAnswer, false)
                    sendBroadcast(Intent(AppConstants.broadcastGroupSettingChange))
                    CommunicationService.isPlayBroadcastVoice = false
                }
            }
            // Unlike the mode rows, the switch toggles on every tap, and each tap writes and
            // broadcasts without changing isPlayBroadcastVoice.
            v === iv_switch -> {
                switchOn = !switchOn
                putSpValue(AppConstants.prefBroadcastGroupNotReminder, switchOn)
                updateSwitchIcon()
                sendBroadcast(Intent(AppConstants.broadcastGroupSettingChange))
            }
        }
    }

    /**
     * Exactly one of the two check icons is visible at any time.
     */
    private fun updateVideoModeViews() {
        if (realTimeMode) {
            iv_real_time.visibility = View.VISIBLE
            iv_change_video.visibility = View.GONE
        } else {
            iv_real_time.visibility = View.GONE
            iv_change_video.visibility = View.VISIBLE
        }
    }

    private fun updateSwitchIcon() {
        if (switchOn) {
            iv_switch.setImageResource(R.mipmap.icon_on)
        } else {
            iv_switch.setImageResource(R.mipmap.icon_off)
        }
    }

    override fun getTitleId(): Int = R.string.title_broadcast_setting

    override fun getActionTextId(): Int = 0

    override fun getToolbarTitleId(): Int = 0
}
