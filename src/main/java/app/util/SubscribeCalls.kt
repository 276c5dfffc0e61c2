package app.util

import android.content.Context
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/*
 * The subscribe helpers of SubscribeExtensions.kt in the form that takes the source as the first
 * argument, as AvatarSelectActivity calls them.
 */

fun <T : Any> subscribeWithRetry(observable: Observable<T>, context: Context, onNext: (T) -> Unit): Disposable =
    observable.subscribeWithRetry(context, onNext)

fun <T : Any> subscribeWithProgress(observable: Observable<T>, context: Context, onNext: (T) -> Unit): Disposable =
    observable.subscribeWithProgress(context, onNext)

fun subscribeCompletable(completable: Completable, context: Context, onComplete: () -> Unit): Disposable =
    completable.subscribeCompletable(context, onComplete)
