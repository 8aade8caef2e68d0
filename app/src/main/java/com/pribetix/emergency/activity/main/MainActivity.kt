package com.pribetix.emergency.activity.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.MainPageAdapter
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.base.RxBus
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.service.CommunicationService
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.widget.CustomScrollViewPager
import luyao.util.ktx.ext.sp.getSpValue

/**
 * 主页面: the four tabs (messages, users, location, menu) in a pager without swipe, switched by
 * the bottom tab bar. It posts the logged-in account to RxBus (menu tab, service) and starts and
 * binds the CommunicationService.
 */
class MainActivity : NoToolbarActivity(), ConversationCountListener, View.OnClickListener {

    private lateinit var pageAdapter: MainPageAdapter
    private lateinit var viewpager: CustomScrollViewPager
    // The tab bar's views are looked up inside it: the pages' own layouts may reuse these ids.
    private lateinit var tabBar: View
    private val tabIds = intArrayOf(R.id.ll_message, R.id.ll_user, R.id.ll_location, R.id.ll_mine)
    var serviceBinder: CommunicationService.LocalBinder? = null
        private set
    private var serviceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceBinder = service as? CommunicationService.LocalBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBinder = null
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        super.initViews()
        pageAdapter = MainPageAdapter(supportFragmentManager, this)
        viewpager = findViewById(R.id.viewpager)
        tabBar = findViewById(R.id.llTabContainer)
        // All four pages stay alive, so LocationFragment keeps its view (and map) when hidden.
        viewpager.offscreenPageLimit = pageAdapter.count - 1
        viewpager.adapter = pageAdapter
        tabIds.forEach { tabBar.findViewById<View>(it).setOnClickListener(this) }
        setCurrentTab(0)
    }

    override fun initData() {
        super.initData()
        val accountId = getSpValue(AppConstants.prefAccountId, -1L)
        ObjectBox.boxStore.boxFor(Account::class.java).get(accountId)?.let { RxBus.post(it) }
        val intent = Intent(this, CommunicationService::class.java)
        startService(intent)
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onClick(v: View) {
        val index = tabIds.indexOf(v.id)
        if (index >= 0) setCurrentTab(index)
    }

    override fun setCurrentTab(tabIndex: Int) {
        viewpager.setCurrentItem(tabIndex, false)
        tabIds.forEachIndexed { i, id -> tabBar.findViewById<View>(id).isSelected = i == tabIndex }
    }

    /** The friends tab's badge (a friend request waits). */
    override fun setMenuVisible(visible: Boolean) {
        tabBar.findViewById<View>(R.id.v_unread).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Finishing for good (logout, back): the service goes offline and stops; otherwise (a
        // configuration change) it keeps running and is bound again.
        if (isFinishing) serviceBinder?.stopService()
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        if (isFinishing) stopService(Intent(this, CommunicationService::class.java))
        super.onDestroy()
    }
}
