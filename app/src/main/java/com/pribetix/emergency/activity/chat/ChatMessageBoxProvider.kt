package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox

/**
 * Opens the ChatMessage box lazily each time the lambda is invoked.
 */
val chatMessageBoxProvider = { ObjectBox.boxStore.boxFor(ChatMessage::class.java) }
