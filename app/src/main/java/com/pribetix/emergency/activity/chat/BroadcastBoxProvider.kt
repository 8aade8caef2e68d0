/*
 * Lazily opens the Broadcast box from the shared ObjectBox store on first access, then reuses it.
 */
package com.pribetix.emergency.activity.chat

import com.pribetix.emergency.data.Broadcast
import com.pribetix.emergency.data.ObjectBox

import io.objectbox.Box
import io.objectbox.kotlin.boxFor

internal val broadcastBox: Box<Broadcast> by lazy { ObjectBox.boxStore.boxFor<Broadcast>() }
