/*
 * Declares the callback that shows or hides a friend-count indicator.
 */
package com.pribetix.emergency.activity.main

interface FriendCountListener {
    fun setFriendCountVisible(visible: Boolean)
}
