/*
 * Starts coroutines through their dispatcher in a cancellable way. If anything is thrown while
 * starting, it becomes a failed result for the completion continuation instead of reaching the
 * caller. The receiver variant first builds an unstarted coroutine from a two-argument suspending
 * block, then resumes it with Unit the same way. The $default bridge fills in a null cancellation
 * handler when its mask asks for the default.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineHelpersKt {
    /**
     * Resumes the intercepted continuation cancellably; if that throws, completion is resumed with the failure.
     */
    public static final void startContinuation(final Continuation<? super Unit> continuation, final Continuation<?> completion) {
        try {
            // Wrapping by the context's interceptor makes the body run where that dispatcher
            // schedules it, not inline on the caller's thread.
            final Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            final Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        }
        catch (Throwable exception) {
            final Result.Companion companion = Result.Companion;
            completion.resumeWith(ResultKt.createFailure(exception));
        }
    }

    /**
     * Starts block with the given receiver as a cancellable coroutine; if starting throws, completion is resumed with the failure.
     */
    public static final <R, T> void startCoroutineWithReceiver(final Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, final R receiver, final Continuation<? super T> completion, final Function1<? super Throwable, Unit> onCancellation) {
        try {
            // createCoroutineUnintercepted only builds the coroutine bound to receiver and
            // completion; nothing runs until the resume below.
            final Continuation cancellable = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            final Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(cancellable, Unit.INSTANCE, onCancellation);
        }
        catch (Throwable exception) {
            final Result.Companion companion = Result.Companion;
            completion.resumeWith(ResultKt.createFailure(exception));
        }
    }

    /**
     * Bit 4 of mask selects the default: mask 4 passes null as onCancellation, mask 0 passes the
     * caller's handler through; marker is ignored.
     */
    public static void startCoroutineWithReceiver$default(final Function2 block, final Object receiver, final Continuation completion, final Function1 onCancellation, final int mask, final Object marker) {
        startCoroutineWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }
}
