/*
 * Extension helpers for RxJava Observables. applyDefaultSchedulers sets the threads and ties the
 * stream to an activity's lifecycle. The subscribe wrappers pass the stream and callbacks to
 * RetrofitManager.executeObservableWithProgress with three boolean flags: false, true, false for
 * subscribeWithProgress, all false for subscribeQuietly and all true for subscribeWithRetry. The
 * $default and Defaults forms take a bit mask of omitted callbacks, set the marked ones to null
 * and end in one of those three.
 */
package app.util;

import android.content.Context;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import kotlin.Unit;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import kr.pelvara.common.http.RetrofitManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class SchedulerExtensionsKt {
    public static final <T> Observable<T> applyDefaultSchedulers(Observable<T> observable, base.BaseActivity activity) {
        Intrinsics.checkNotNullParameter(observable, "<this>");
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Upstream work subscribes on the computation pool and results arrive on the main thread;
        // compose comes last, so the activity's lifecycle transformer wraps the already scheduled
        // stream.
        Observable scheduled = observable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle());
        // The message is only used in the exception thrown when the chain returns null.
        Intrinsics.checkNotNullExpressionValue(scheduled, "this.subscribeOn(Schedulers.computation())\n            .observeOn(AndroidSchedulers.mainThread())\n            .compose(activity.bindToLifecycle())");
        return scheduled;
    }

    public static final <T> Disposable subscribeWithProgress(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError) {
        Intrinsics.checkNotNullParameter(observable, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // Only the receiver and context are checked; onNext and onError may be null, as the
        // $default forms pass them.
        return RetrofitManager.instance.executeObservableWithProgress(context, observable, onNext, onError, false, true, false);
    }

    // Bits 2 and 4 of the mask mark callbacks left out by the caller.
    public static Disposable subscribeWithProgressDefaults$default(Observable observable, Context context, Function1 onNext, Function0 onError, int mask, Object obj) {
        // Example: mask 2 drops onNext and keeps onError, and mask 6 drops both. The final Object
        // argument is never read.
        if ((mask & 2) != 0) {
            onNext = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeWithProgress(observable, context, onNext, onError);
    }

    public static final <T> Disposable subscribeQuietly(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError) {
        Intrinsics.checkNotNullParameter(observable, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // The same call as subscribeWithProgress except that the second flag is false.
        return RetrofitManager.instance.executeObservableWithProgress(context, observable, onNext, onError, false, false, false);
    }

    public static Disposable subscribeQuietlyDefaults$default(Observable observable, Context context, Function1 onNext, Function0 onError, int mask, Object obj) {
        if ((mask & 2) != 0) {
            onNext = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeQuietly(observable, context, onNext, onError);
    }

    public static final <T> Disposable subscribeWithRetry(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError) {
        Intrinsics.checkNotNullParameter(observable, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // All three flags are true: progress dialog, error alert and retry dialog.
        return RetrofitManager.instance.executeObservableWithProgress(context, observable, onNext, onError, true, true, true);
    }

    public static Disposable subscribeWithRetryDefaults$default(Observable observable, Context context, Function1 onNext, Function0 onError, int mask, Object obj) {
        // RoomController calls this with mask 4, so onError becomes null and onNext stays its
        // callback.
        if ((mask & 2) != 0) {
            onNext = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeWithRetry(observable, context, onNext, onError);
    }

    // The forms Java callers use: typed callbacks, the same mask handling as the $default methods.
    public static <T> Disposable subscribeWithRetryDefaults(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError, int mask, Object obj) {
        return subscribeWithRetryDefaults$default(observable, context, onNext, onError, mask, obj);
    }

    public static <T> Disposable subscribeWithProgressDefaults(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError, int mask, Object obj) {
        return subscribeWithProgressDefaults$default(observable, context, onNext, onError, mask, obj);
    }

    public static Disposable subscribeWithProgress$default(Observable observable, Context context, Function1 onNext, Function0 onError, int mask, Object obj) {
        // Alias of subscribeWithProgressDefaults$default with the same arguments and result.
        return subscribeWithProgressDefaults$default(observable, context, onNext, onError, mask, obj);
    }
}
