/*
 * App-wide bus over a serialized PublishSubject: subscribers get only the events posted after they
 * subscribe, filtered by class.
 */
package com.brararo.jewelry.bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

object RxBus {

    private val bus = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = bus.onNext(event)

    fun <T : Any> toObservable(type: Class<T>): Observable<T> = bus.ofType(type)
}
