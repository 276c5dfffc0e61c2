/*
 * Extension helpers for RxJava Completables that pass the work to
 * RetrofitManager.executeCompletable. The wrappers differ only in the three boolean flags they
 * pass: subscribeWithProgress sends false, true, false; subscribeQuietly sends all false;
 * subscribeWithRetry sends all true. The $default and Defaults forms let callers omit callbacks
 * through a bit mask, and each ends in one of those three.
 */
package app.util;

import android.content.Context;

import kotlin.Unit;

import io.reactivex.rxjava3.core.Completable;

import io.reactivex.rxjava3.disposables.Disposable;

import kr.pelvara.common.http.RetrofitManager;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class RxExtensionsKt {
    public static final Completable andThenCompletable(Completable completable, Completable other) {
        Intrinsics.checkNotNullParameter(completable, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        // andThen subscribes to other only after completable completes; an error from the first
        // skips the second.
        Completable andThen = completable.andThen(other);
        Intrinsics.checkNotNullExpressionValue(andThen, "this.andThen(other)");
        return andThen;
    }

    public static final Disposable subscribeWithProgress(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError) {
        Intrinsics.checkNotNullParameter(completable, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // Only the receiver and context are checked, so both callbacks may be null.
        return RetrofitManager.instance.executeCompletable(context, completable, onComplete, onError, false, true, false);
    }

    public static final Disposable subscribeQuietly(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError) {
        Intrinsics.checkNotNullParameter(completable, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // The same call as subscribeWithProgress except that the second flag is false.
        return RetrofitManager.instance.executeCompletable(context, completable, onComplete, onError, false, false, false);
    }

    // Bits 2 and 4 of the mask mark callbacks left out by the caller.
    public static Disposable subscribeQuietlyDefaults$default(Completable completable, Context context, Function0 onComplete, Function0 onError, int mask, Object obj) {
        // Example: mask 6 sets bits 2 and 4, so both callbacks become null, while mask 0 keeps
        // both. The last argument is never read.
        if ((mask & 2) != 0) {
            onComplete = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeQuietly(completable, context, onComplete, onError);
    }

    public static final Disposable subscribeWithRetry(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError) {
        Intrinsics.checkNotNullParameter(completable, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // All three flags are true: progress dialog, error alert and retry dialog.
        return RetrofitManager.instance.executeCompletable(context, completable, onComplete, onError, true, true, true);
    }

    public static Disposable subscribeWithRetryDefaults$default(Completable completable, Context context, Function0 onComplete, Function0 onError, int mask, Object obj) {
        // Same mask rule as the quiet form; mask 4 keeps onComplete and drops onError.
        if ((mask & 2) != 0) {
            onComplete = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeWithRetry(completable, context, onComplete, onError);
    }

    // Default-argument bridge of subscribeWithRetry, with the same mask handling.
    public static Disposable subscribeWithRetry$default(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError, int mask, Object obj) {
        return subscribeWithRetryDefaults$default(completable, context, onComplete, onError, mask, obj);
    }

    // The forms Java callers use, with the same mask handling as the $default methods.
    public static Disposable subscribeQuietlyDefaults(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError, int mask, Object obj) {
        return subscribeQuietlyDefaults$default(completable, context, onComplete, onError, mask, obj);
    }

    /**
     * Error alert only, as subscribeWithProgress.
     */
    public static Disposable subscribeCompletable(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError, int mask, Object obj) {
        // Mask bits 2 and 4 turn the callbacks into null here too, before the call reaches
        // subscribeWithProgress.
        if ((mask & 2) != 0) {
            onComplete = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeWithProgress(completable, context, onComplete, onError);
    }
}
