package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.data.ObjectBox
import com.pribetix.emergency.data.User

/**
 * Opens the User box lazily each time the lambda is invoked.
 */
val userBoxProvider = { ObjectBox.boxStore.boxFor(User::class.java) }
