/*
 * userBoxProvider fetches the User box on every call, whereas userBox fetches it once and caches
 * it.
 */
package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User

import io.objectbox.Box
import io.objectbox.kotlin.boxFor

val userBoxProvider = { ObjectBox.boxStore.boxFor(User::class.java) }

internal val userBox: Box<User> by lazy { ObjectBox.boxStore.boxFor<User>() }
