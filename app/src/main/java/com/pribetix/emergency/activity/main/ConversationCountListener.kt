/*
 * Callbacks to show or hide a menu and select a tab.
 */
package com.pribetix.emergency.activity.main

interface ConversationCountListener{
    fun setMenuVisible(visible : Boolean)
    fun setCurrentTab(tabIndex : Int)
}
