/*
 * Serves a two-page pager in which both pages are FriendFragment instances that differ only in the
 * list-type string stored in their arguments. Position 0 is the in-service list, and any other
 * position is the friend list. Each fragment is created on the first getItem call for its page and
 * kept in a public field, so later calls return the same instance. Only the friend page receives
 * the FriendCountListener.
 */
package com.pribetix.emergency.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.pribetix.emergency.activity.friend.FriendFragment
import com.pribetix.emergency.activity.main.FriendCountListener
import com.pribetix.emergency.utils.chat.AppConstants

class FriendPageAdapter(fm: FragmentManager, val listener: FriendCountListener) : FragmentPagerAdapter(fm) {
    var inServiceFragment: FriendFragment? = null
    var friendFragment: FriendFragment? = null
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                // The elvis operator creates the fragment only when the field is still null. The
                // new instance is stored and given its arguments inside apply before getItem
                // returns it.
                inServiceFragment ?: FriendFragment().apply {
                    this@FriendPageAdapter.inServiceFragment = this
                    Bundle().apply {
                        putString(
                            AppConstants.keyFriendListType,
                            AppConstants.friendListTypeInService
                        )
                        arguments = this
                    }
                }
            }
            else -> {
                friendFragment ?: FriendFragment().apply {
                    this@FriendPageAdapter.friendFragment = this
                    // The in-service page gets no listener, so count updates can come only from
                    // the friend page.
                    this.setListener(listener)
                    Bundle().apply {
                        putString(AppConstants.keyFriendListType, AppConstants.friendListTypeFriend)
                        arguments = this
                    }
                }
            }
        }
    }

    override fun getCount(): Int {
        // With a count of 2, the else branch of getItem only ever serves position 1.
        return 2
    }
}
