/*
 * Shows the friend requests sent to the signed-in account and lets the user accept one or open the
 * requester's profile. initData opens the ObjectBox boxes, sets up the RecyclerView and adapter,
 * then loads the list once. refreshFriendList gives the adapter both the FriendRelation rows and
 * the User rows of their senders. Accepting a request saves the changed relation, stores a
 * Broadcast addressed to the sender, redraws that row and sends a friend-change intent. The
 * account is read from ObjectBox by the id kept in shared preferences.
 */
package com.pribetix.emergency.activity.friend

import android.content.Intent
import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.adapter.NewFriendListAdapter
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.Box
import io.objectbox.kotlin.boxFor
import kotlinx.android.synthetic.main.activity_new_friend.*
import luyao.util.ktx.ext.sp.getSpValue

class NewFriendActivity : ToolbarActivity(), NewFriendListAdapter.onNewFriendListAdapterListener {
    private lateinit var userBox: Box<User>
    private lateinit var friendRelationBox: Box<FriendRelation>
    private lateinit var listAdapter: NewFriendListAdapter

    /**
     * Loaded on first use from the account id saved in shared preferences, with -1 as the default
     * when no id is stored; every later read of account reuses this same object.
     */
    private val accountLazy: Account by lazy {
        return@lazy ObjectBox.boxStore.boxFor<Account>().get(getSpValue(AppConstants.prefAccountId, -1L))
    }

    private val account: Account
        get() {
            return accountLazy
        }

    /**
     * Both conditions must hold, so only relations owned by the account and received by it are
     * listed. The user query filters in memory by sender sole: senders A and B give sharedId [A,
     * B], and userList holds just the users whose sole is A or B.
     */
    private fun refreshFriendList() {
        val listFriendRelationQuery = friendRelationBox.query().also {
            it.equal(FriendRelation_.owners, account.sole)
            it.equal(FriendRelation_.receiverSole, account.sole)
        }.build()
        val friendRelationList = listFriendRelationQuery.find()
        val sharedId = friendRelationList.map { it.senderSole }

        val listUserQuery = userBox.query().also {
            it.filter { sharedId.contains(it.sole) }
        }.build()
        val userList = listUserQuery.find()

        listAdapter.userList = userList
        listAdapter.setNewData(friendRelationList)
    }

    /**
     * The stored relation gets status levelCodeTwo and a fresh update time. The copy swaps owners
     * to the sender so the sender gets its own record; it is serialized with fastjson into a
     * conversationCodeTwo Broadcast and only stored in the Broadcast box here.
     */
    private fun agreeFriendRequest(relation: FriendRelation, position: Int) {
        relation.status = AppConstants.levelCodeTwo
        relation.updateTimeMills = System.currentTimeMillis()
        friendRelationBox.put(relation)
        val friendRelation = relation.copy(
            owners = relation.senderSole,
            receiverSole = relation.receiverSole,
            senderSole = relation.senderSole
        )
        val broadcast = Broadcast(
            ownersSole = account.sole, toSole = relation.senderSole, type = AppConstants.conversationCodeTwo,
            data = JSON.toJSONString(friendRelation)
        )
        ObjectBox.boxStore.boxFor<Broadcast>().put(broadcast)
        // Only the tapped row is redrawn; the list is not queried again.
        listAdapter.notifyItemChanged(position)
        //此用户提出的好友申请、并且已经同意成功、刷新好友列表
        sendBroadcast(Intent(AppConstants.broadcastFriendChange))
    }

    override fun onNewFriendListAdapterItemAGreeClick(item: FriendRelation, position: Int) {
        agreeFriendRequest(item, position)
    }

    /**
     * Opens the profile of the tapped requester with the navigator's transition.
     */
    override fun onNewFriendListAdapterUserItemClick(item: User) {
        val intent = Intent(this, FriendInformationActivity::class.java)
        // The user id is passed under keyId, the key FriendInformationActivity reads.
        intent.putExtra(AppConstants.keyId, item.id)
        ActivityNavigator.startActivityWithTransition(this, FriendInformationActivity::class.java, intent)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_new_friend
    }

    override fun getActionTextId(): Int {
        return 0
    }

    override fun getToolbarTitleId(): Int {
        return 0
    }

    override fun getTitleId(): Int {
        return R.string.title_activity_new_friend
    }

    override fun initData() {
        super.initData()

        //databases
        userBox = ObjectBox.boxStore.boxFor<User>()
        friendRelationBox = ObjectBox.boxStore.boxFor<FriendRelation>()

        recyclerView.setHasFixedSize(true)
        // reverseLayout is true, so item 0 sits at the bottom of the list and later items stack
        // above it.
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        // With no change animation, the notifyItemChanged after accepting swaps the row without a
        // cross-fade.
        recyclerView.itemAnimator?.changeDuration = 0L
        listAdapter = NewFriendListAdapter(this, this)
        recyclerView.adapter = listAdapter

        refreshFriendList()
    }

    override fun getContentBackground(): Int {
        return Color.parseColor("#F9F8FD")
    }
}
