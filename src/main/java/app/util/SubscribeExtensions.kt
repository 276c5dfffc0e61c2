package app.util

import android.content.Context
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/*
 * Extension forms of the helpers in SchedulerExtensionsKt (Observable) and RxExtensionsKt
 * (Completable), for Kotlin callers. Each passes one of the three flag sets: retry (progress
 * dialog, error alert and retry dialog), progress (error alert only) or quietly (no dialogs).
 */

fun <T : Any> Observable<T>.subscribeWithRetry(context: Context, onNext: (T) -> Unit): Disposable =
    SchedulerExtensionsKt.subscribeWithRetry(this, context, onNext, null)

fun Completable.subscribeWithRetryDefaults(context: Context, onComplete: (() -> Unit)? = null): Disposable =
    RxExtensionsKt.subscribeWithRetry(this, context, onComplete, null)

fun <T : Any> Observable<T>.subscribeWithProgress(context: Context, onNext: ((T) -> Unit)? = null): Disposable =
    SchedulerExtensionsKt.subscribeWithProgress(this, context, onNext, null)

fun Completable.subscribeCompletable(context: Context, onComplete: (() -> Unit)? = null): Disposable =
    RxExtensionsKt.subscribeWithProgress(this, context, onComplete, null)

fun Completable.subscribeQuietly(context: Context, onComplete: (() -> Unit)? = null): Disposable =
    RxExtensionsKt.subscribeQuietly(this, context, onComplete, null)
