package com.pribetix.emergency.base

import android.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

/**
 * 事件监听
 *
 */
object RxBus {
    private val TAG = RxBus::class.java.simpleName
    private val subscriptions = lazy {
        HashMap<Any, CompositeDisposable>()
    }
    /**
     * BehaviorSubject hands each new subscriber only the latest event (the account posted before
     * a screen or the service subscribes) and keeps no older ones; toSerialized allows posting
     * from several threads.
     */
    val bus: Subject<Any> = BehaviorSubject.create<Any>().toSerialized()

    /**
     * Disposables are grouped per owner key, so one unregister call disposes all of that owner's
     * subscriptions.
     */
    fun register(disposable: Any, composite: Disposable) {
        var compositeDisposable = subscriptions.value[disposable]
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable.add(composite)
        subscriptions.value[disposable] = compositeDisposable
    }

    fun unregister(disposable: Any) {
        val compositeDisposable = subscriptions.value[disposable]
        if (compositeDisposable == null) {
            Log.w(TAG, "Trying to unregister subscriber that wasn't registered")
        } else {
            // clear disposes the subscriptions, and removing the key keeps the map from holding
            // the owner.
            compositeDisposable.clear()
            subscriptions.value.remove(disposable)
        }
    }

    fun post(event: Any) {
        bus.onNext(event)
    }

    /** The events of one type posted on the bus (the latest one posted before subscribing included). */
    inline fun <reified T : Any> observe(): Observable<T> = bus.ofType(T::class.java)
}
