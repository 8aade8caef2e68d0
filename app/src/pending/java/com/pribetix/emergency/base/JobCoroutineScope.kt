package com.pribetix.emergency.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.p1
import kotlinx.coroutines.v0

class JobCoroutineScope : CoroutineScope {
    private val job = p1.a()
    /**
     * A new context is built on each access, but all share one job, so cancel stops every
     * coroutine started in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = v0.c() + job

    fun cancel() {
        job.cancel()
    }

}
