/*
 * Lazily opens the Conversation box from the shared ObjectBox store on first access and keeps that
 * instance.
 */
package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.data.Conversation
import com.pribetix.emergency.data.ObjectBox

import io.objectbox.Box
import io.objectbox.kotlin.boxFor

internal val conversationBox: Box<Conversation> by lazy { ObjectBox.boxStore.boxFor<Conversation>() }
