/*
 * Side menu fragment that shows the signed-in account's avatar and name and routes its entries to
 * other screens. Account objects published on RxBus are the only source of the displayed profile
 * here: the subscription made in initData stores each one and redraws the header, and releaseData
 * unregisters it. Clicks on the listed views open their activities through ActivityNavigator,
 * while the menu button shows a lazily built PopupMenu whose exit item, after confirmation,
 * overwrites the stored account id and returns to LoginOrRegisterActivity.
 */
package com.pribetix.emergency.activity.main

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.AboutActivity
import com.pribetix.emergency.activity.CheckUpdateActivity
import com.pribetix.emergency.activity.HelpActivity
import com.pribetix.emergency.activity.LoginOrRegisterActivity
import com.pribetix.emergency.activity.ProtocolActivity
import com.pribetix.emergency.activity.equipment.EquipmentSettingActivity
import com.pribetix.emergency.activity.map.OffLineMapActivity
import com.pribetix.emergency.activity.mine.MineInformationActivity
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.base.RxBus
import com.pribetix.emergency.base.registerInBus
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.HeadImageMapper
import com.pribetix.emergency.utils.dialog.DialogUtils
import com.pribetix.emergency.utils.extension.getStatusBarHeight
import kotlinx.android.synthetic.main.fragment_menu.*
import luyao.util.ktx.ext.sp.putSpValue

class MainMenuFragment : BaseFragment(), View.OnClickListener, PopupMenu.OnMenuItemClickListener  {

    // == Variables ==
    private var account : Account? = null
    /**
     * Built on the first menu-button click and reused on every later click.
     */
    private var popupMenu: PopupMenu? = null
    // == Init ==
    override fun getLayoutId(): Int =
        R.layout.fragment_menu

    override fun initData() {
        super.initData()
        fl_menu.setOnClickListener(this)
        fl_personage.setOnClickListener(this)
        ll_equipment.setOnClickListener(this)
        cl_help.setOnClickListener(this)
        cl_about.setOnClickListener(this)
        cl_update.setOnClickListener(this)
        fl_map.setOnClickListener(this)
        cl_explain.setOnClickListener(this)

        // Subscribes after all click listeners are set; each later Account event replaces the
        // stored account.
        setupEvents()
    }

    /**
     * 设置事件监听
     */
    private fun MainMenuFragment.setupEvents(){
        // The subscription is registered with this fragment as owner, the same key releaseData
        // passes to RxBus.unregister.
        registerInBus(RxBus.bus.ofType(Account::class.java)
                .subscribe{
                    account = it
                    refreshUserInfo()
                },this)
    }

    override fun initViews() {
        super.initViews()
        // Sizes the placeholder view to the status bar height; context!! throws if the fragment is
        // not attached.
        status_bar_view.layoutParams.height = context!!.getStatusBarHeight()
    }

    /**
     * 刷新用户信息
     */
    private fun MainMenuFragment.refreshUserInfo() {
        // Does nothing while no Account event has arrived.
        account?.apply {
            //显示头像
            Glide.with(context!!)
                    .load(HeadImageMapper.getHeadResId(headImage))
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_head)
            //显示昵称
            tv_name.text = userName
        }
    }

    override fun releaseData() {
        super.releaseData()
        // Stops Account events from reaching this fragment after release.
        RxBus.unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        when (v) {
            fl_menu -> {
                // The menu inflation and item listener run once; later clicks only show the
                // existing popup.
                if (popupMenu == null) {
                    popupMenu = PopupMenu(context!!,fl_menu)
                    popupMenu!!.menuInflater.inflate(R.menu.menu_action, popupMenu!!.menu)
                    popupMenu!!.setOnMenuItemClickListener(this)
                }
                popupMenu?.show()
            }
            fl_personage -> {
                // activity!! throws if the fragment is detached; the same holds for every
                // navigation branch below.
                ActivityNavigator.startActivity(activity!!, MineInformationActivity::class.java)
            }
            ll_equipment -> {
                ActivityNavigator.startActivity(activity!!, EquipmentSettingActivity::class.java)
            }
            cl_help -> {
                ActivityNavigator.startActivity(activity!!, HelpActivity::class.java)
            }
            cl_about -> {
                ActivityNavigator.startActivity(activity!!, AboutActivity::class.java)
            }
            cl_update -> {
                ActivityNavigator.startActivity(activity!!, CheckUpdateActivity::class.java)
            }
            fl_map -> {
                ActivityNavigator.startActivity(activity!!, OffLineMapActivity::class.java)
            }
            cl_explain -> {
                // Unlike the other entries, this one builds its own intent carrying
                // AppConstants.statusCodeOne under keyType and starts it with a transition.
                val intent = Intent(activity!!,ProtocolActivity::class.java).apply {
                    putExtra(AppConstants.keyType, AppConstants.statusCodeOne)
                }
                ActivityNavigator.startActivityWithTransition(activity!!, ProtocolActivity::class.java, intent)
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_exit -> {
                // The logout steps sit in the lambda passed to createMessageDialog, so they run
                // only when that callback fires, not when the item is clicked.
                DialogUtils.createMessageDialog(context!!,
                        content = ResourceUtils.getString(R.string.str_alert_exit_account),
                        cancel_str = ResourceUtils.getString(R.string.str_cancel),
                        confirm_str = ResourceUtils.getString(R.string.str_confirm)){
                    //清除已登录账号的 id
                    context?.let {
                        // Writes -1L as the account id instead of removing the key; LoginActivity
                        // writes the real id to this same preference on login.
                        it.putSpValue(AppConstants.prefAccountId, -1L)
                    }
                    ActivityNavigator.startActivity(activity!!, LoginOrRegisterActivity::class.java)
                    // Finishing the host activity removes it from the back stack behind the
                    // login-or-register screen.
                    activity?.finish()
                }.show()
            }
        }
        // Returns true for every item, including ids not handled above, which marks the click as
        // consumed.
        return true
    }
}
