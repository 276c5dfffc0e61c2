package app.util;

import cc.Schedulers;

import hb.AndroidSchedulers;

import ib.Single;

import tc.Intrinsics;

public final class SingleExtensionsKt {
    /**
     * Keep in step with applyDefaultSchedulers. Both pass Schedulers.a(), AndroidSchedulers.c()
     * and activity.i0() in the same order.
     */
    public static final <T> Single<T> applyDefaultSchedulersSingle(Single<T> single, bb.a_2 activity) {
        Intrinsics.e(single, "<this>");
        Intrinsics.e(activity, "activity");
        Single scheduled = single.j(Schedulers.a()).g(AndroidSchedulers.c()).b(activity.i0());
        Intrinsics.d(scheduled, "this.subscribeOn(Schedulers.computation())\n            .observeOn(AndroidSchedulers.mainThread())\n            .compose(activity.bindToLifecycle())");
        return scheduled;
    }
}
