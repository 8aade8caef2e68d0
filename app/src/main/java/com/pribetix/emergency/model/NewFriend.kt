/*
 * Holds a friend candidate's name, introduce text and isAdded flag; every field has a default, so
 * it can be built without arguments.
 */
package com.pribetix.emergency.model

data class NewFriend(
        var name: String = "",
        var introduce: String = "",
        var isAdded: Boolean = false
)
