/*
 * Declares a context element that wraps continuations and later releases them, stored under its
 * companion Key. Its get and minusKey answer both for Key itself and for polymorphic keys whose
 * isSubKey accepts this element's key. Those calls reach internal stdlib members, hence the
 * file-level suppressions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalStdlibApi::class)

package app.coroutine.context

import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.EmptyCoroutineContext

interface ContinuationInterceptor : Element {
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>


    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    @Suppress("UNCHECKED_CAST", "OVERRIDE_BY_INLINE")
    override operator fun <E : Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is AbstractCoroutineContextKey<*, *>) {
            // A matching polymorphic key still returns null when tryCast rejects this element.
            @Suppress("UNCHECKED_CAST", "DEPRECATION_ERROR")
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }
        @Suppress("DEPRECATION_ERROR")
        return if (Key === key) this as E else null
    }

    public fun releaseInterceptedContinuation(continuation: Continuation<*>)

    @Suppress("OVERRIDE_BY_INLINE")
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is AbstractCoroutineContextKey<*, *>) {
            // Removal empties the context only if the polymorphic key both covers this key and can
            // cast this element; otherwise the context is returned unchanged.
            @Suppress("UNCHECKED_CAST", "DEPRECATION_ERROR")
            return if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        }
        @Suppress("DEPRECATION_ERROR")
        return if (Key === key) EmptyCoroutineContext else this
    }
}
