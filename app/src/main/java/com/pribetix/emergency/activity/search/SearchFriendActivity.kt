/*
 * Runs a search screen that filters locally stored data as the user types and shows the results in
 * three sections: every stored user, the current account's friends, and the account's group
 * conversations. initViews loads the account and caches the user, friend and group lists once, and
 * initData builds one adapter and vertical list per section. Each edit reaches afterTextChanged
 * and then filterByKeyword, which sends the keyword and filtered lists to the adapters and hides
 * any section that ends up empty. Tapping a result opens the friend's profile or the group chat.
 * Filtering relies on the cached lists that initViews assigns.
 */
package com.pribetix.emergency.activity.search

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.gyf.immersionbar.ImmersionBar
import com.pribetix.emergency.R
import com.pribetix.emergency.activity.chat.GroupChatRoomActivity
import com.pribetix.emergency.activity.friend.FriendInformationActivity
import com.pribetix.emergency.adapter.SearchFriendListAdapter
import com.pribetix.emergency.adapter.SearchGroupListAdapter
import com.pribetix.emergency.base.NoToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.extension.hideSoftInput

import kotlinx.android.synthetic.main.activity_search.*

import luyao.util.ktx.ext.sp.getSpValue

/**
 * 搜索页面
 *
 */
class SearchFriendActivity : NoToolbarActivity(), TextWatcher,
        SearchFriendListAdapter.onSearchFriendListAdapterListener,
        SearchGroupListAdapter.onSearchGroupListAdapterListener {
    /**
     * Lists matches drawn from every stored user, not only friends.
     */
    private lateinit var isServiceAdapter: SearchFriendListAdapter
    private lateinit var friendAdapter: SearchFriendListAdapter
    private lateinit var groupListAdapter: SearchGroupListAdapter


    /**
     * Snapshot read once in initViews, so later database changes do not show up while this screen
     * stays open.
     */
    private lateinit var allUserList: MutableList<User>
    private lateinit var account: Account
    /**
     * Subset of allUserList whose sole is the other party in one of the matching friend relations.
     */
    private lateinit var myFriendList: List<User>
    private lateinit var conversationList: MutableList<Conversation>

    /**
     * Paired with unbindListeners, which removes the same watcher.
     */
    override fun bindListeners() {
        super.bindListeners()
        ed_search.addTextChangedListener(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initData() {
        super.initData()
        ImmersionBar.with(this).statusBarColorInt(Color.parseColor("#F9F8FD")).autoStatusBarDarkModeEnable(true, 0.2f).init()
        setSupportActionBar(toolbar)
        createLoadingDialog()
        isServiceAdapter = SearchFriendListAdapter(this)
        friendAdapter = SearchFriendListAdapter(this)
        groupListAdapter = SearchGroupListAdapter(this,this)

        in_service_recyclerview.setHasFixedSize(true)
        in_service_recyclerview.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        in_service_recyclerview.adapter = isServiceAdapter

        friend_recyclerview.setHasFixedSize(true)
        friend_recyclerview.layoutManager = LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        friend_recyclerview.adapter = friendAdapter

        group_recyclerview.setHasFixedSize(true)
        group_recyclerview.layoutManager =  LinearLayoutManager(activityContext, RecyclerView.VERTICAL, false)
        group_recyclerview.adapter = groupListAdapter

    }

    override fun unbindListeners() {
        super.unbindListeners()
        ed_search.removeTextChangedListener(this)
    }

    /**
     * Runs after every edit, including one that clears the field, so results always follow the
     * current text.
     */
    override fun afterTextChanged(s: Editable) {
        filterByKeyword(s.toString())
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onSearchFriendListAdapterItemClick(item: User) {
        ActivityNavigator.startActivityWithTransition(this, FriendInformationActivity::class.java, Intent(this, FriendInformationActivity::class.java).apply {
            // The profile screen receives the user's id under AppConstants.keyId.
            putExtra(AppConstants.keyId, item.id)
        })
    }
    override fun onSearchGroupListAdapterItemClick(item: Conversation) {
        ActivityNavigator.startActivityWithTransition(this, GroupChatRoomActivity::class.java, Intent(this, GroupChatRoomActivity::class.java).apply {
            // The group is identified by its sole, not its database id.
            putExtra(AppConstants.keyConversationSole, item.sole)
        })
    }


    /**
     * Only sets the toolbar's back icon; tapping it hides the keyboard first, then goes back.
     */
    private fun createLoadingDialog() {
        toolbar.setNavigationIcon(R.drawable.h_001)
        toolbar.setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                hideSoftInput()
                onBackPressed()
            }
        })
    }

    override fun initViews() {
        super.initViews()
        // Loads the account whose id is stored in preferences, with -1 as the fallback id.
        account = ObjectBox.boxStore.boxFor(Account::class.java).get(getSpValue(AppConstants.prefAccountId, -1L))


        //获取与我有关的人
        allUserList = ObjectBox.boxStore.boxFor(User::class.java).all
        val friendRelations =
                ObjectBox.boxStore.boxFor(FriendRelation::class.java).query().apply {
                    // Conditions are added in builder order, with or() placed between the two
                    // status checks.
                    equal(FriendRelation_.owners, account.sole)
                    equal(FriendRelation_.status, AppConstants.levelCodeTwo.toLong())
                    or()
                    equal(FriendRelation_.status, AppConstants.levelCodeFour.toLong())
                }.build().find()
        // A relation can list this account on either side, so the counterpart is taken. For
        // example, sender A and receiver B gives B when the account is A, and A when the account
        // is B.
        val friendSoles = friendRelations.map { if (it.senderSole == account.sole) it.receiverSole else it.senderSole }
        myFriendList = allUserList.filter { friendSoles.contains(it.sole) }

        //我的群聊sole
        conversationList = ObjectBox.boxStore.boxFor(Conversation::class.java).query().apply {
            // Keeps conversations owned by this account that have the group type and the given
            // status code.
            equal(Conversation_.ownerSole, account.sole)
            equal(Conversation_.type, AppConstants.selectCodeTwo.toLong()) //群聊
            equal(Conversation_.status, AppConstants.loginCodeZero.toLong())
        }.build().find()

    }


    private fun filterByKeyword(keyword: String) {
        // A non-empty keyword fills all three sections, and an empty one clears them.
        if (keyword.isNotEmpty()) {
            isServiceAdapter.keyword = keyword
            friendAdapter.keyword = keyword
            groupListAdapter.keyword = keyword

            // contains is case-sensitive, so "Li" matches "Lily" but not "lily".
            isServiceAdapter.setList(allUserList.filter { it.userName.contains(keyword) })
            friendAdapter.setList(myFriendList.filter { it.userName.contains(keyword) })
            groupListAdapter.setList(conversationList.filter {
                // members holds a JSON array of users and is parsed again for every conversation
                // on each keystroke. A null parse result counts as no member match.
                val members = JSON.parseArray(it.members, User::class.java)
                // A group matches by its own name or by any member's userName.
                it.name.contains(keyword) || (members?.any { it2 -> it2.userName.contains(keyword) } ?: false)
            })
        }else{
            isServiceAdapter.setNewData(null)
            friendAdapter.setNewData(null)
            groupListAdapter.setNewData(null)
        }
        // Visibility follows the adapters' item counts after the update, so sections with no
        // results collapse.
        findViewById<View>(R.id.ll_in_service).visibility = if (isServiceAdapter.itemCount > 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.ll_friend).visibility = if (friendAdapter.itemCount > 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.ll_group).visibility = if (groupListAdapter.itemCount > 0) View.VISIBLE else View.GONE
    }




}
