/*
 * chatMessageBoxProvider looks up the ChatMessage box from ObjectBox.boxStore on every call,
 * whereas chatMessageBox does the lookup once, on first access.
 */
package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.data.ChatMessage
import com.pribetix.emergency.data.ObjectBox

import io.objectbox.Box
import io.objectbox.kotlin.boxFor

val chatMessageBoxProvider = { ObjectBox.boxStore.boxFor(ChatMessage::class.java) }

internal val chatMessageBox: Box<ChatMessage> by lazy { ObjectBox.boxStore.boxFor<ChatMessage>() }
