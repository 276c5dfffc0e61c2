/*
 * Single counterpart of applyDefaultSchedulers, for streams that emit one value.
 */
package app.util;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Single;

import kotlin.jvm.internal.Intrinsics;

public final class SingleExtensionsKt {
    /**
     * Keep in step with applyDefaultSchedulers. Both pass Schedulers.computation(),
     * AndroidSchedulers.mainThread() and activity.bindToLifecycle() in the same order.
     */
    public static final <T> Single<T> applyDefaultSchedulersSingle(Single<T> single, base.BaseActivity activity) {
        // Both arguments are checked for null before any operator runs.
        Intrinsics.checkNotNullParameter(single, "<this>");
        Intrinsics.checkNotNullParameter(activity, "activity");
        // compose follows observeOn, so the lifecycle transformer receives results already on the
        // main thread.
        Single scheduled = single.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle());
        // The message is only used in the exception thrown when the chain returns null.
        Intrinsics.checkNotNullExpressionValue(scheduled, "this.subscribeOn(Schedulers.computation())\n            .observeOn(AndroidSchedulers.mainThread())\n            .compose(activity.bindToLifecycle())");
        return scheduled;
    }
}
