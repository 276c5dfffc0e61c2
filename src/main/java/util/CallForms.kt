package util

import android.content.Context
import app.util.RxExtensionsKt
import app.util.SchedulerExtensionsKt
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/*
 * The app.util helpers in the forms ChatPresenter and RoomActivity call them: plain functions that
 * take the receiver first, and the Rx extensions under the names those two use.
 */

fun <T : Any> subscribeWithProgressDefaults(observable: Observable<T>, context: Context, onNext: ((T) -> Unit)? = null): Disposable =
    SchedulerExtensionsKt.subscribeWithProgress(observable, context, onNext, null)

fun subscribeWithRetryDefaults(completable: Completable, context: Context, onComplete: (() -> Unit)? = null): Disposable =
    RxExtensionsKt.subscribeWithRetry(completable, context, onComplete, null)

fun Completable.subscribeWithRetry(context: Context, onComplete: (() -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    RxExtensionsKt.subscribeWithRetry(this, context, onComplete, onError)

fun Completable.subscribeQuietly(context: Context, onComplete: (() -> Unit)? = null): Disposable =
    RxExtensionsKt.subscribeQuietly(this, context, onComplete, null)

fun <T : Any> Observable<T>.subscribeResult(context: Context, onNext: ((T) -> Unit)? = null): Disposable =
    SchedulerExtensionsKt.subscribeQuietly(this, context, onNext, null)
