/*
 * A single shared event stream: post pushes any object into one subject, and toObservable or
 * observe give only the posted objects that are instances of the requested class. The three
 * companion getters return the same instance.
 */
package bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * The app-wide event bus: posted objects go to every subscriber of their class.
 */
class EventBus private constructor() {

    /**
     * Serialized so that post can be called from several threads at once. A PublishSubject replays
     * nothing, so a subscriber sees only the events posted after it subscribed.
     */
    private val subject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        subject.onNext(event)
    }

    fun <T : Any> toObservable(eventType: Class<T>): Observable<T> = subject.ofType(eventType)

    fun <T : Any> observe(eventType: Class<T>): Observable<T> = toObservable(eventType)

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance

        @JvmStatic
        fun get(): EventBus = instance

        @JvmStatic
        fun getDefault(): EventBus = instance
    }
}
