/*
 * Holds the app-wide BoxStore; build must run before boxStore is read, since reading an unset
 * lateinit property throws.
 */
package com.pribetix.emergency.data

import android.content.Context
import io.objectbox.BoxStore

object ObjectBox {

    lateinit var boxStore: BoxStore
        private set

    fun build(context: Context) {
        boxStore = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .build()

    }

}
