package com.pribetix.emergency.base

import io.reactivex.disposables.Disposable

/**
 * The receiver is stored under the given owner key until RxBus.unregister is called with it.
 */
fun Disposable.registerInBus(disposable: Any) {
    RxBus.register(disposable, this)
}

/** The same registration called with the disposable as first argument. */
@JvmName("registerDisposableInBus")
fun registerInBus(disposable: Disposable, owner: Any) = disposable.registerInBus(owner)
