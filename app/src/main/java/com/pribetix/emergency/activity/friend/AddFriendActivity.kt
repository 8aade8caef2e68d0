/*
 * Lets the signed-in account send a friend request to the user whose id arrives in the intent.
 * initViews loads that account and user from ObjectBox, and initData relies on the account to
 * pre-fill the introduction text. A tap on the action area first finds or creates the
 * FriendRelation for the pair. It then writes a JSON copy of that relation into a Broadcast
 * addressed to the user, and finally closes the screen. A counter under the text field is
 * refreshed on each edit.
 */
package com.pribetix.emergency.activity.friend

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.alibaba.fastjson.JSON
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.Broadcast_
import com.pribetix.emergency.data.FriendRelation
import com.pribetix.emergency.data.FriendRelation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User
import com.pribetix.emergency.utils.ActivityNavigator
import com.pribetix.emergency.utils.chat.AppConstants
import com.pribetix.emergency.utils.device.DeviceIdGenerator

import io.objectbox.Box

import kotlinx.android.synthetic.main.activity_add_friend.*
import kotlinx.android.synthetic.main.activity_base.*

import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.toast

class AddFriendActivity : ToolbarActivity(), View.OnClickListener, TextWatcher {

    /**
     * Stays -1 when the intent carries no id extra.
     */
    private var userId = -1L

    private lateinit var account: Account

    private lateinit var user: User

    private lateinit var friendRelationBox: Box<FriendRelation>

    private lateinit var broadcastBox: Box<Broadcast>

    override fun initViews() {
        super.initViews()
        userId = intent.getLongExtra(AppConstants.keyId, -1L)
        val accountBox = ObjectBox.boxStore.boxFor(Account::class.java)
        // The account id comes from shared preferences, with -1 as the fallback when none is
        // saved.
        account = accountBox[getSpValue(AppConstants.prefAccountId, -1L)]
        val userBox = ObjectBox.boxStore.boxFor(User::class.java)
        user = userBox[userId]
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(c: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
        // Only this callback is used, so the counter follows every insertion or deletion.
        updateCounter()
    }

    override fun getLayoutId() = R.layout.activity_add_friend

    override fun getActionTextId() = R.string.send

    override fun getTitleId() = R.string.adding_friends

    override fun getToolbarTitleId(): Int = 0

    override fun getContentBackground(): Int = Color.parseColor("#F9F8FD")


    override fun initData() {
        super.initData()
        friendRelationBox = ObjectBox.boxStore.boxFor(FriendRelation::class.java)
        broadcastBox = ObjectBox.boxStore.boxFor(Broadcast::class.java)
        ed_verification_introduce.setText("我是${account.userName}")
        // Moves the cursor to the end of the pre-filled text, so typing appends to it rather than
        // inserting before it.
        ed_verification_introduce.setSelection(ed_verification_introduce.text.length)
        updateCounter()
    }

    override fun bindListeners() {
        super.bindListeners()
        fl_action.setOnClickListener(this)
        ed_verification_introduce.addTextChangedListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        fl_action.setOnClickListener(null)
        // Undoes exactly what bindListeners registered.
        ed_verification_introduce.removeTextChangedListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            fl_action -> {
                // The relation must be resolved before the broadcast, because the broadcast
                // carries a serialized copy of it.
                sendRelationBroadcast(getOrCreateRelation())
                toast(R.string.have_sent_friend_request)
                ActivityNavigator.finishActivity(this)
            }
        }
    }


    /**
     *
     * 获取或创建关系
     */
    private fun getOrCreateRelation(): FriendRelation {
        // Looks up by the same pair hash that a new relation stores, so repeated requests reuse
        // one record.
        var relation = friendRelationBox
            .query()
            .equal(FriendRelation_.sole, DeviceIdGenerator.hashSortedPair(account.sole, user.sole))
            .build()
            .findFirst()
        if (relation == null) {
            // Id 0 lets ObjectBox assign a new id on put; the status starts at levelCodeOne.
            relation = FriendRelation(
                0L,
                DeviceIdGenerator.hashSortedPair(account.sole, user.sole),
                account.sole,
                account.sole,
                user.sole,
                AppConstants.levelCodeOne,
                System.currentTimeMillis(),
                ed_verification_introduce.text.toString(),
                true
            )
            friendRelationBox.put(relation)
        } else {
            relation.updateTimeMills = System.currentTimeMillis()
            // Maps an existing status three to five and four to seven, and anything else back to
            // one. Only the last branch calls put; the first two change just the returned object,
            // which the broadcast then serializes.
            if (relation.status == AppConstants.levelCodeThree) {
                relation.status = AppConstants.levelCodeFive
                relation.introduce = ed_verification_introduce.text.toString()
            } else if (relation.status == AppConstants.levelCodeFour) {
                relation.status = AppConstants.levelCodeSeven
                relation.introduce = ed_verification_introduce.text.toString()
            } else {
                relation.status = AppConstants.levelCodeOne
                relation.introduce = ed_verification_introduce.text.toString()
                friendRelationBox.put(relation)
            }
        }
        return relation
    }

    /**
     *
     * 发送关系广播
     */
    private fun sendRelationBroadcast(relation: FriendRelation) {
        // Works on a copy so that the sender, receiver and owner fields set next stay out of the
        // stored relation object.
        val data = relation.copy()
        data.senderSole = account.sole
        data.receiverSole = user.sole
        val toSole = user.sole
        // Finds an earlier broadcast of this type from the account to the same user, so a repeat
        // request overwrites its data instead of adding a row.
        var broadcast = broadcastBox
            .query()
            .equal(Broadcast_.ownersSole, account.sole)
            .equal(Broadcast_.toSole, toSole)
            .equal(Broadcast_.type, AppConstants.conversationCodeTwo.toLong())
            .build()
            .findFirst()
        data.owners = toSole
        if (broadcast == null) {
            broadcast = Broadcast(
                0L, account.sole, toSole,
                AppConstants.conversationCodeTwo, JSON.toJSONString(data)
            )
        } else {
            broadcast.data = JSON.toJSONString(data)
        }
        // Inserts a new broadcast or updates the found one.
        broadcastBox.put(broadcast)
    }

    /**
     * 更新计数器
     */
    private fun updateCounter() {
        // Shows the current length against 50; for example, seven characters display as "7/50".
        // This code does not enforce the limit.
        tv_count.text = "${ed_verification_introduce.text.length}/50"
    }
}
