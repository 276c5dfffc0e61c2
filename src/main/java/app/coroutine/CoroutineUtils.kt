/*
 * Starts suspend blocks at once in the caller's thread, without dispatching.
 * startCoroutineUndispatched runs a lambda under its completion's thread context and hands any
 * immediate value or exception to that completion. executeInScope runs a block with a
 * ScopeCoroutine as its completion and turns the outcome into a value, a thrown cause or the
 * suspension marker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DEBUG
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = runCatching {
        val context = completion.context
        // The completion's thread-context elements apply only to the first synchronous stretch;
        // finally restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    }
    // A suspended block resumes its completion itself later, so only an immediate result is
    // delivered here.
    result.onSuccess { r ->
        if (r !==
            COROUTINE_SUSPENDED) {
            actualCompletion.resume(r as T)

        }
    }.onFailure { cause -> actualCompletion.resumeWithException(cause) }
}

internal fun <T, R> ScopeCoroutine<T>.executeInScope(receiver: R, block: suspend R.() -> T): Any? {
    val result = runCatching { block.startCoroutineUninterceptedOrReturn(receiver, this) }.fold(
        onSuccess = { it },
        onFailure = { CompletedExceptionally(it) }
    )
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Child jobs still running: the caller suspends until the scope finishes.
    if (state === COMPLETING_WAITING_CHILDREN)
    return COROUTINE_SUSPENDED
    // In debug mode the cause's stack trace is rebuilt from the waiting continuation before it is
    // rethrown.
    if (state is CompletedExceptionally) {
        val cause =
            if (DEBUG && uCont is CoroutineStackFrame)
                recoverStackTrace(state.cause, uCont)
            else
                state.cause
        throw cause
    }
    return state.unboxState()
}
