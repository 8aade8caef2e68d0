package com.pribetix.emergency.activity.friend

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.main.FriendCountListener
import com.pribetix.emergency.activity.search.SearchAddNewFriendActivity
import com.pribetix.emergency.adapter.FriendListAdapter
import com.pribetix.emergency.base.BaseFragment
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import kotlinx.android.synthetic.main.fragment_friend.*
import luyao.util.ktx.ext.sp.getSpValue

/**
 * One page of the friends tab (FriendPageAdapter). The argument keyFriendListType chooses the list:
 * friendListTypeInService shows every user the service has met on the LAN, friendListTypeFriend the
 * friends (relation status two or four) under two entries, "new friend" (NewFriendActivity, with a
 * dot while received requests are unread) and "add friend" (SearchAddNewFriendActivity). A row opens
 * FriendInformationActivity. The lists reload on bc_user_change and bc_friend_change; on the friend
 * page a new request (bc_notify_new_friend_dot) shows the dot and, through the listener, the tab's
 * badge.
 */
class FriendFragment : BaseFragment(), View.OnClickListener,
    FriendListAdapter.onInServiceListAdapterListener {

    /** Set by FriendPageAdapter on the friend page only. */
    private var listener: FriendCountListener? = null

    private var listType = AppConstants.friendListTypeInService

    private lateinit var adapter: FriendListAdapter

    private val account: Account? by lazy {
        ObjectBox.boxStore.boxFor(Account::class.java)
            .get(requireContext().getSpValue(AppConstants.prefAccountId, -1L))
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                AppConstants.broadcastNotifyNewFriendDot -> showNewFriendDot(true)
                else -> refreshList()
            }
        }
    }

    fun setListener(listener: FriendCountListener) {
        this.listener = listener
    }

    private fun isFriendPage() = listType == AppConstants.friendListTypeFriend

    override fun getLayoutId(): Int = R.layout.fragment_friend

    override fun initArguments() {
        super.initArguments()
        listType = arguments?.getString(AppConstants.keyFriendListType) ?: listType
    }

    override fun initViews() {
        super.initViews()
        // The two entries head the friend page only.
        val entryVisibility = if (isFriendPage()) View.VISIBLE else View.GONE
        fl_new_friend.visibility = entryVisibility
        fl_add_friend.visibility = entryVisibility
        adapter = FriendListAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun initData() {
        super.initData()
        fl_new_friend.setOnClickListener(this)
        fl_add_friend.setOnClickListener(this)
        val filter = IntentFilter(AppConstants.broadcastUserChange)
        filter.addAction(AppConstants.broadcastFriendChange)
        if (isFriendPage()) {
            filter.addAction(AppConstants.broadcastNotifyNewFriendDot)
        }
        requireContext().registerReceiver(receiver, filter)
        refreshList()
        // Requests that arrived while no page was listening still show the dot and badge.
        if (isFriendPage() && unreadRequests().isNotEmpty()) {
            showNewFriendDot(true)
        }
    }

    override fun releaseViews() {
        super.releaseViews()
        requireContext().unregisterReceiver(receiver)
    }

    private fun showNewFriendDot(visible: Boolean) {
        iv_dot?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            listener?.setFriendCountVisible(true)
        }
    }

    override fun onClick(v: View) {
        when (v) {
            fl_new_friend -> {
                // Opening the list reads the requests, so the dot goes away.
                val relationBox = ObjectBox.boxStore.boxFor(FriendRelation::class.java)
                relationBox.put(unreadRequests().onEach { it.isRead = true })
                showNewFriendDot(false)
                ActivityNavigator.startActivity(requireActivity(), NewFriendActivity::class.java)
            }
            fl_add_friend -> {
                ActivityNavigator.startActivity(requireActivity(), SearchAddNewFriendActivity::class.java)
            }
        }
    }

    override fun onInServiceListAdapterItemClick(index: Int, item: User) {
        val intent = Intent(requireActivity(), FriendInformationActivity::class.java)
        intent.putExtra(AppConstants.keyId, item.id)
        ActivityNavigator.startActivityWithTransition(
            requireActivity(), FriendInformationActivity::class.java, intent
        )
    }

    /** Received requests (owned by and addressed to this account) that wait for an answer and are unread. */
    private fun unreadRequests(): List<FriendRelation> {
        val account = account ?: return emptyList()
        return ObjectBox.boxStore.boxFor(FriendRelation::class.java).query()
            .equal(FriendRelation_.owners, account.sole)
            .equal(FriendRelation_.receiverSole, account.sole)
            .equal(FriendRelation_.isRead, false)
            .build().find()
            .filter { it.status == AppConstants.levelCodeOne || it.status == AppConstants.levelCodeSeven }
    }

    /**
     * Every stored user but the own account, online ones first; on the friend page only those with
     * an accepted relation (status two, or four when the other side deleted it).
     */
    private fun refreshList() {
        val account = account ?: return
        val now = System.currentTimeMillis()
        var users = ObjectBox.boxStore.boxFor(User::class.java).all
            .filter { it.sole != account.sole }
            .sortedByDescending { it.isOnline && now - it.heartbeatTimeMills < 60 * 1000 }
        if (isFriendPage()) {
            val relations = ObjectBox.boxStore.boxFor(FriendRelation::class.java).query()
                .equal(FriendRelation_.owners, account.sole)
                .equal(FriendRelation_.status, AppConstants.levelCodeTwo.toLong())
                .or()
                .equal(FriendRelation_.status, AppConstants.levelCodeFour.toLong())
                .build().find()
            val friendSoles =
                relations.map { if (it.senderSole == account.sole) it.receiverSole else it.senderSole }
            users = users.filter { friendSoles.contains(it.sole) }
        }
        adapter.setList(users)
    }
}
