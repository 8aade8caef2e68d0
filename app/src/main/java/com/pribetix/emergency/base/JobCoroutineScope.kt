/*
 * Coroutine scope whose coroutines run on the given dispatcher, Main by default, under one shared
 * Job, so cancel() stops all of them.
 */
package com.pribetix.emergency.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class JobCoroutineScope(private val dispatcher: CoroutineContext = Dispatchers.Main) : CoroutineScope {
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = dispatcher + job

    fun cancel() {
        job.cancel()
    }

}
