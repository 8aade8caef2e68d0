/*
 * Shows the chat settings for one conversation and lets the user switch its do-not-disturb and
 * pinned flags. initViews reads the conversation key from the launching intent and looks up the
 * matching Conversation row owned by the current account in ObjectBox. updateToggleIcons draws
 * both icons from that row. Each click flips one flag, saves the row, redraws the icons and
 * broadcasts the conversation key. Both the conversation box and the account are fetched lazily on
 * first use.
 */
package com.pribetix.emergency.activity.chat

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.pribetix.emergency.R
import com.pribetix.emergency.base.ToolbarActivity
import com.pribetix.emergency.data.Account
import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.Conversation_
import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.utils.ResourceUtils
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.Box
import io.objectbox.kotlin.boxFor
import io.objectbox.query.QueryBuilder
import kotlinx.android.synthetic.main.activity_setting.*
import luyao.util.ktx.ext.sp.getSpValue

class PersonalSettingActivity : ToolbarActivity(), View.OnClickListener {

    override fun getLayoutId(): Int = com.pribetix.emergency.R.layout.activity_setting

    override fun getTitleId(): Int = com.pribetix.emergency.R.string.string_chat_setting

    override fun getContentBackground(): Int = Color.parseColor("#F9F8FD")

    override fun getToolbarTitleId(): Int = 0

    override fun getActionTextId(): Int = 0

    private var conversationSole: String = ""
    private var conversation: Conversation? = null
    override fun initViews() {
        super.initViews()

        // The !! throws if the intent carries no conversation key, so whoever starts this screen
        // must always supply it.
        conversationSole = intent.getStringExtra(AppConstants.keyConversationSole)!!

        // Matching on both owner and key keeps a conversation with the same key under another
        // account from being picked; findFirst leaves conversation null when nothing matches, and
        // then both toggles do nothing.
        val queryBuilder: QueryBuilder<Conversation> = conversationBox.query()
            .equal(Conversation_.ownerSole, account.sole)
            .equal(Conversation_.sole, conversationSole)
        conversation = queryBuilder.build().findFirst()
    }

    /**
     * shape_on shows a flag that is set and shape_click one that is cleared; nothing is redrawn
     * while conversation is null.
     */
    private fun updateToggleIcons() {
        conversation?.let {
            if (it.notReminder) {
                iv_not_disturb.setImageResource(R.drawable.shape_on)
            } else {
                iv_not_disturb.setImageResource(R.drawable.shape_click)
            }
            if (it.isTop) {
                iv_top.setImageResource(R.drawable.shape_on)
            } else {
                iv_top.setImageResource(R.drawable.shape_click)
            }
        }
    }

    override fun initData() {
        super.initData()
        updateToggleIcons()
    }

    override fun bindListeners() {
        super.bindListeners()
        iv_not_disturb.setOnClickListener(this)
        iv_top.setOnClickListener(this)
    }

    override fun unbindListeners() {
        super.unbindListeners()
        iv_not_disturb.setOnClickListener(null)
        iv_top.setOnClickListener(null)
    }

    override fun onClick(v: View) {
        when (v) {
            iv_not_disturb -> {
                conversation?.let {
                    it.notReminder = !it.notReminder
                    // The row is saved before the broadcast goes out, so a receiver that reloads
                    // it from the box finds the new flag.
                    conversationBox.put(it)
                    updateToggleIcons()
                    Intent(AppConstants.broadcastPersonalConversationChange).apply {
                        putExtra(AppConstants.keyConversationSole, it.sole)
                    }.also {
                        ResourceUtils.getContext().sendBroadcast(it)
                    }
                }
            }
            iv_top -> {
                conversation?.let {
                    it.isTop = !it.isTop
                    // The time is stamped on both pin and unpin, so it holds the moment of the
                    // last toggle, not only of pinning.
                    it.topTimeMills = System.currentTimeMillis()
                    conversationBox.put(it)
                    updateToggleIcons()
                    Intent(AppConstants.broadcastPersonalConversationChange).apply {
                        putExtra(AppConstants.keyConversationSole, it.sole)
                    }.also {
                        ResourceUtils.getContext().sendBroadcast(it)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Passed to lazy as its initializer, so the box is only looked up the first time
         * conversationBox is read.
         */
        class SettingConversationBoxProvider : () -> Box<Conversation> {
            override fun invoke(): Box<Conversation> {
                return ObjectBox.boxStore.boxFor<Conversation>()
            }
        }
    }

    private val conversationBox : Box<Conversation> by lazy(
        SettingConversationBoxProvider()
    )

    /**
     * The account id comes from shared preferences, with -1 when none is saved; the row is loaded
     * the first time account is read.
     */
    private val account: Account by lazy {
        val userBox: Box<Account> = ObjectBox.boxStore.boxFor<Account>()
        userBox[getSpValue(AppConstants.prefAccountId, -1L)]
    }

}
