package app.util;

import android.content.Context;

import cc.Schedulers;

import hb.AndroidSchedulers;

import hc.Unit;

import ib.Observable;

import jb.Disposable;

import kr.pelvara.common.http.RetrofitManager;

import sc.Function0;
import sc.Function1;

import tc.Intrinsics;

/**
 * Observable helpers mirroring the Completable ones. They pass fixed flag sets to
 * executeObservableWithProgress.
 */
public final class SchedulerExtensionsKt {
    public static final <T> Observable<T> applyDefaultSchedulers(Observable<T> observable, bb.a_2 activity) {
        Intrinsics.e(observable, "<this>");
        Intrinsics.e(activity, "activity");
        Observable scheduled = observable.d0(Schedulers.a()).P(AndroidSchedulers.c()).n(activity.i0());
        Intrinsics.d(scheduled, "this.subscribeOn(Schedulers.computation())\n            .observeOn(AndroidSchedulers.mainThread())\n            .compose(activity.bindToLifecycle())");
        return scheduled;
    }

    /**
     * The flags differ from subscribeQuietly only in the sixth argument, which is true here.
     */
    public static final <T> Disposable subscribeWithProgress(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError) {
        Intrinsics.e(observable, "<this>");
        Intrinsics.e(context, "context");
        return RetrofitManager.instance.executeObservableWithProgress(context, observable, onNext, onError, false, true, false);
    }

    // Bits 2 and 4 of the mask mark callbacks left out by the caller.
    public static Disposable subscribeWithProgressDefaults$default(Observable observable, Context context, Function1 onNext, Function0 onError, int mask, Object obj) {
        if ((mask & 2) != 0) {
            onNext = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeWithProgress(observable, context, onNext, onError);
    }

    public static final <T> Disposable subscribeQuietly(Observable<T> observable, Context context, Function1<? super T, Unit> onNext, Function0<Unit> onError) {
        Intrinsics.e(observable, "<this>");
        Intrinsics.e(context, "context");
        // Same call as subscribeWithProgress, with all three trailing flags false.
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
        Intrinsics.e(observable, "<this>");
        Intrinsics.e(context, "context");
        // Mask 32 marks the sixth argument as left out, so its default replaces the false passed
        // here. The first flag is true.
        return RetrofitManager.executeObservableWithProgress$default(RetrofitManager.instance, context, observable, onNext, onError, true, false, true, 32, null);
    }

    /**
     * RoomController passes mask 4, which keeps onNext and makes onError null.
     */
    public static Disposable subscribeWithRetryDefaults$default(Observable observable, Context context, Function1 onNext, Function0 onError, int mask, Object obj) {
        if ((mask & 2) != 0) {
            onNext = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribeWithRetry(observable, context, onNext, onError);
    }
}
