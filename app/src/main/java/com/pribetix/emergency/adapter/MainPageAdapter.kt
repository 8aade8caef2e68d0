/*
 * Backs the four main tabs: messages, friends, location and the menu. All four fragments are
 * created when the adapter is constructed, and getItem returns those same instances. The
 * conversation count listener is handed to both the message fragment and the friends-tab fragment.
 */
package com.pribetix.emergency.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.pribetix.emergency.activity.main.ConversationCountListener
import com.pribetix.emergency.activity.main.FriendsTabFragment
import com.pribetix.emergency.activity.main.LocationFragment
import com.pribetix.emergency.activity.main.MainMenuFragment
import com.pribetix.emergency.activity.main.MessageFragment

class MainPageAdapter(fm: FragmentManager, conversationCountListener: ConversationCountListener) :
    FragmentPagerAdapter(fm) {
    /**
     * Because the fragments are public vals, the owner can reach a tab's fragment directly without
     * going through getItem.
     */
    val messageFragment = MessageFragment().apply {
        setListener(conversationCountListener)
    }
    val userFragment = FriendsTabFragment().apply {
        setFriendCountListener(conversationCountListener)
    }
    val locationFragment = LocationFragment()
    val mineFragment = MainMenuFragment()

    override fun getItem(position: Int): Fragment {
        // Position 3, or any position past it, returns the menu fragment.
        return when (position) {
            0 -> messageFragment
            1 -> userFragment
            2 -> locationFragment
            else -> mineFragment
        }
    }

    override fun getCount() = 4
}
