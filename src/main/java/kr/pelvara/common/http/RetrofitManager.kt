/*
 * Runs Retrofit and RxJava calls for Android screens and turns their failures into dialogs, toasts
 * or callbacks. executeObservable, executeObservableWithProgress and executeCompletable subscribe
 * on the IO scheduler, deliver results on the main thread, and may show a spinner tied to the
 * activity's lifecycle. A failure goes either to a retry dialog, which resubscribes through the
 * same entry point, or to handleHttpError, which shows a fixed dialog for some HTTP codes.
 * getErrorMessage and extractErrorMessage turn an exception into text for the retry dialog.
 * initRetrofit builds the one Retrofit instance at first use, with an interceptor that adds device
 * and user headers to every request.
 */
package kr.pelvara.common.http

import android.app.Dialog
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import api.ApiService
import app.core.AppContext
import app.common.ChatUser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import res.R
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import app.util.getVersionCode
import app.util.isPlayServicesAvailable
import app.util.Prefs
import app.util.RootDetector
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * A Kotlin object, so init runs once, on first access, and every caller shares the Retrofit
 * instance it builds.
 */
object RetrofitManager {

    /**
     * Used only to parse error bodies into ErrorDto; the response converter gets its own Gson with
     * a date format.
     */
    private val gson = Gson()
    /**
     * Assigned in initRetrofit from init, so it is set before any member can read it.
     */
    private lateinit var chattingAdapter: Retrofit

    init {
        initRetrofit()
    }

    /** The name Java callers use for this object. */
    @JvmField
    val instance = this

    /**
     * Defaults to no spinner, unlike executeObservable. The callbacks and dialogs all run on the
     * main thread.
     */
    fun <T : Any> executeObservableWithProgress(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgressDialog: Boolean = false,
        showErrorAlertDialog: Boolean = true,
        showRetryDialog: Boolean = false
    ): Disposable {
        // The returned Disposable covers this scheduled block and the subscription made inside it,
        // so disposing it after the block has run also stops the request.
        val disposables = CompositeDisposable()
        // scheduleDirect makes the dialog work run on the main thread even when the caller is on
        // another thread; this method returns before that block runs.
        disposables.add(AndroidSchedulers.mainThread().scheduleDirect {
            // The Dialog is always built so the callbacks can test isShowing, but it is shown only
            // when asked for and the activity is not finishing.
            val progressDialog = Dialog(context)
            if (showProgressDialog && isContextAvailable(context)) {
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog.setContentView(ProgressBar(context))
                progressDialog.show()
                // Set after show(); either way, the back button cannot dismiss the spinner while
                // the request runs.
                progressDialog.setCancelable(false)
                // The transparent backgrounds and zero dim leave only the spinner visible over the
                // screen.
                progressDialog.window!!.decorView.setBackgroundResource(R.color.transparent)
                progressDialog.window!!.setDimAmount(0f)
                progressDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
            }
            // Dismissing on destroy keeps a showing dialog from outliving its activity window. The
            // observer is removed again when the request ends.
            val destroyObserver = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }
            }
            // Only an RxAppCompatActivity gets the destroy observer; for any other Context the
            // spinner is not tied to a lifecycle.
            if (context is RxAppCompatActivity) {
                context.lifecycle.addObserver(destroyObserver)
            }

            // Work runs on the IO scheduler and results come back on the main thread, so onSuccess
            // and onError may touch views.
            disposables.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { if (context is RxAppCompatActivity) context.lifecycle.removeObserver(destroyObserver) }
                .subscribe({ t ->
                    onSuccess?.invoke(t)
                }, { e ->
                    if (showProgressDialog && progressDialog.isShowing) {
                        // The spinner is dismissed before any error dialog is shown, so the two
                        // never overlap.
                        progressDialog.dismiss()
                    }
                    // A retry dialog takes precedence: with showRetryDialog set,
                    // showErrorAlertDialog is not consulted at all.
                    if (showRetryDialog) {
                        showObservableErrorDialog(context, observable, onSuccess, onError, showProgressDialog, e as Exception)
                    } else if (e is HttpException) {
                        // With alerts off, onError runs at once. Otherwise handleHttpError returns
                        // true when it handled the code, and onError is left to its dialog button.
                        // For example, a 500 is not handled, so onError runs here.
                        if (!showErrorAlertDialog || !handleHttpError(context, e, onError)) {
                            onError?.invoke()
                        }
                    } else {
                        // Network and parse failures that are not HTTP errors reach onError with
                        // no dialog when retry is off.
                        onError?.invoke()
                    }
                }, {
                    // The spinner goes away on completion, not after each onSuccess, so a stream
                    // with several items keeps it up until it ends.
                    if (showProgressDialog && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }))
        })
        return disposables
    }

    /**
     * Same as executeObservableWithProgress, but with the spinner shown by default.
     */
    fun <T : Any> executeObservable(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgressDialog: Boolean = true,
        showErrorAlertDialog: Boolean = true,
        showRetryDialog: Boolean = false
    ): Disposable {
        return executeObservableWithProgress(context, observable, onSuccess, onError, showProgressDialog, showErrorAlertDialog, showRetryDialog)
    }

    /**
     * Mirrors executeObservableWithProgress for a Completable; here, on success, the spinner is
     * dismissed after onSuccess runs.
     */
    fun executeCompletable(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgressDialog: Boolean = false,
        showErrorAlertDialog: Boolean = true,
        showRetryDialog: Boolean = false
    ): Disposable {
        val disposables = CompositeDisposable()
        disposables.add(AndroidSchedulers.mainThread().scheduleDirect {
            val progressDialog: Dialog = Dialog(context)
            if (showProgressDialog && isContextAvailable(context)) {
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog.setContentView(ProgressBar(context))
                progressDialog.show()
                progressDialog.setCancelable(false)
                progressDialog.window!!.decorView.setBackgroundResource(
                    R.color.transparent
                )
                progressDialog.window!!.setDimAmount(0f)
                progressDialog.window!!.setBackgroundDrawableResource(
                    R.color.transparent
                )
            }
            val destroyObserver = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }
            }
            if (context is RxAppCompatActivity) {
                context.lifecycle.addObserver(destroyObserver)
            }

            disposables.add(completable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { if (context is RxAppCompatActivity) context.lifecycle.removeObserver(destroyObserver) }
                .subscribe({
                    // onSuccess runs before the dismissal, so the spinner is still showing during
                    // the callback.
                    onSuccess?.invoke()
                    if (showProgressDialog && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }, { e ->
                    if (showProgressDialog && progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    if (showRetryDialog) {
                        // The exception is passed on so the retry dialog can word its message from
                        // it.
                        showCompletableErrorDialog(context, completable, onSuccess, onError, showProgressDialog, e as Exception)
                    } else if (e is HttpException) {
                        if (!showErrorAlertDialog || !handleHttpError(context, e, onError)) {
                            onError?.invoke()
                        }
                    } else {
                        onError?.invoke()
                    }
                }))
        })
        return disposables
    }

    /**
     * Shows a retry/cancel dialog after a failed Completable. If the activity is finishing, it
     * returns without showing anything or calling onError.
     */
    private fun showCompletableErrorDialog(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?,
        showProgressDialog: Boolean,
        e: Exception
    ) {
        if (!isContextAvailable(context)) {
            return
        }
        if (e is HttpException) {
            // 426 skips the retry dialog and goes to the update dialog in handleHttpError, since
            // retrying would fail again.
            if (e.code() == 426) {
                handleHttpError(context, e, onError)
                return
            }
        }
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.retry_title)
            builder.setMessage(getErrorMessage(e))
            builder.setCancelable(false)
            // Retry subscribes again to the same Completable with alerts and retry both on, so
            // each later failure offers retry again until a call succeeds or the user cancels.
            builder.setPositiveButton(R.string.retry) { dialog, which ->
                executeCompletable(
                    context, completable, onSuccess, onError, showProgressDialog, true, true
                )
            }
            // Cancel is the only path from this dialog to onError.
            builder.setNegativeButton(R.string.cancel) { dialog, which ->
                onError?.invoke()
            }
            // If show() throws (for example, the activity window is gone), nothing is displayed
            // and onError is called instead.
            builder.show()
        } catch (e1: Exception) {
            onError?.invoke()
        }
    }

    /**
     * The Observable counterpart of showCompletableErrorDialog, with the same early return, 426
     * handling and retry loop.
     */
    private fun <T : Any> showObservableErrorDialog(
        context: Context,
        observable: Observable<T>,
        onSuccess: ((T) -> Unit)?,
        onError: (() -> Unit)?,
        showProgressDialog: Boolean,
        e: Exception
    ) {
        if (!isContextAvailable(context)) {
            return
        }
        if (e is HttpException) {
            if (e.code() == 426) {
                handleHttpError(context, e, onError)
                return
            }
        }
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.retry_title)
            builder.setMessage(getErrorMessage(e))
            builder.setCancelable(false)
            // The Disposable from the new call is not kept, so disposing the one returned by the
            // first call does not stop a retried request.
            builder.setPositiveButton(R.string.retry) { dialog, which ->
                executeObservableWithProgress(
                    context, observable, onSuccess, onError, showProgressDialog, true, true
                )
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which ->
                onError?.invoke()
            }
            builder.show()
        } catch (e1: Exception) {
            onError?.invoke()
        }
    }

    @Keep
    data class ErrorDto(
        val message: String
    )

    /**
     * string() reads and consumes the error body, so it can be read only once per response. A body
     * that is not JSON, such as a proxy's error page, gives the bad request text.
     */
    private fun extractErrorMessage(e: HttpException): String {
        /**
         * A missing response, a missing body or a null message also falls back to the bad request
         * text.
         */
        return e.response()
            ?.errorBody()
            ?.string()
            ?.let { try { gson.fromJson(it, ErrorDto::class.java)?.message } catch (e1: JsonParseException) { null } }
            ?: AppContext.getString(R.string.bad_request)
    }

    /**
     * Maps an exception to the text of the retry dialog. For example, a SocketTimeoutException
     * gives the timeout string, and a 400 gives the server's message from its body.
     */
    private fun getErrorMessage(e: Exception): String? {
        val errorTitleResId: Int
        when (e) {
            is ConnectException,
            is UnknownHostException
            -> errorTitleResId = R.string.connection_error

            is HttpException -> {
                // Only 400, 401, 404 and 500 have a fixed text or server text; any other status
                // uses the exception's own message.
                when (e.code()) {
                    400 -> {
                        return extractErrorMessage(e)
                    }

                    401 -> {
                        errorTitleResId = R.string.unauthorized_message
                    }

                    404 -> {
                        errorTitleResId = R.string.not_found_error
                    }

                    500 -> {
                        errorTitleResId = R.string.server_error
                    }

                    else -> {
                        // This may be null, in which case the dialog shows no message.
                        return e.message
                    }
                }
            }

            is SocketTimeoutException -> {
                errorTitleResId = R.string.timeout_error
            }

            else -> {
                return e.message
            }
        }

        // Reached only by the branches that set errorTitleResId, so it is always assigned here.
        return AppContext.getString(errorTitleResId)
    }

    /**
     * Shows a single-button dialog for 400, 401 and 426 and returns true; for every other code it
     * shows nothing and returns false, and the caller then runs onError itself.
     */
    private fun handleHttpError(context: Context, e: HttpException, onError: (() -> Unit)?): Boolean {
        var title: String? = null
        var message: String? = null
        var btnText: String? = null
        var onPositiveCallback: DialogInterface.OnClickListener? = null
        when (e.code()) {
            400 -> {
                title = AppContext.getString(R.string.bad_request)
                try {
                    // Starts empty, so a body without a message field shows no text. The catch
                    // below covers read failures and a body that is not JSON.
                    message = ""
                    e.response()
                        ?.errorBody()
                        ?.string()
                        ?.let { errorResponse: String ->
                            gson.fromJson(errorResponse, ErrorDto::class.java)?.message
                                ?.let { errorMessage: String? ->
                                    message = errorMessage
                                }
                        }
                } catch (e1: IOException) {
                    // A failure while reading the body falls back to the HTTP status message held
                    // by the exception.
                    message = e.message()
                    e1.printStackTrace()
                } catch (e1: JsonParseException) {
                    message = e.message()
                }
                btnText = AppContext.getString(R.string.confirm)
                // For 400 the dialog only acknowledges the error; onError runs when the user
                // presses confirm.
                onPositiveCallback = DialogInterface.OnClickListener { dialog, which ->
                    onError?.invoke()
                }
            }
            // 401 finishes the screen when confirmed; onError is never called on this path.
            401 -> {
                title = AppContext.getString(R.string.unauthorized_title)
                message = AppContext.getString(R.string.unauthorized_message)
                btnText = AppContext.getString(R.string.confirm)
                onPositiveCallback = DialogInterface.OnClickListener { dialog, which ->
                    (context as RxAppCompatActivity).finish()
                }
            }
            // 426 asks for an app update; it is reached from the plain error path and from both
            // retry dialogs.
            426 -> {
                title = AppContext.getString(R.string.update_required_title)
                message = AppContext.getString(R.string.update_required_message)
                btnText = AppContext.getString(R.string.update)
                // The market scheme opens this app's store listing. onError runs after the listing
                // is launched, or at once on a device without a store app.
                onPositiveCallback = DialogInterface.OnClickListener { dialog, which ->
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.packageName)
                            )
                        )
                    } catch (e1: ActivityNotFoundException) {
                    }
                    onError?.invoke()
                }
            }
        }
        // Still null only when no case above matched.
        if (onPositiveCallback == null) {
            return false
        }
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            // Not cancelable, so the only way out is the button and its callback.
            builder.setCancelable(false)
            builder.setPositiveButton(btnText, onPositiveCallback)
            builder.show()
        } catch (ee: Exception) {
            // fall back to a toast when the dialog cannot be shown
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
        // Returns true even when only the toast was shown, so the caller does not call onError in
        // that case either.
        return true
    }

    private fun initRetrofit() {

        // The same 15 second limit applies to connecting, reading and writing.
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor()) // 디버그, 릴리즈에 상관 없이 항상 헤더 값 붙임

        // The base URL can be set through the ranchat.base.url system property, and the default is
        // used when it is unset. Dates in JSON are read and written with millisecond precision and
        // a numeric zone offset.
        chattingAdapter = Retrofit.Builder()
            .baseUrl(System.getProperty("ranchat.base.url", "https://api.service.example/"))  // slash must be included
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                        .create()
                )
            )
            .client(builder.build())
            .build()
    }

    /**
     * Only an RxAppCompatActivity can be unavailable, when it is finishing; any other Context
     * counts as available.
     */
    private fun isContextAvailable(context: Context): Boolean {
        return if (context is RxAppCompatActivity) {
            !context.isFinishing
        } else true
    }

    /**
     * Retrofit.create returns a new service proxy on each call; all of them share the one adapter
     * and client.
     */
    @Synchronized
    fun getChattingApi(): ApiService {
        return chattingAdapter.create(ApiService::class.java)
    }

    /**
     * Runs for every request made through the client, before it is sent.
     */
    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            // header() replaces any value already set under the same name, so these values win
            // over headers set by ApiService. The values are read on each request, so later
            // changes to locale, stored preferences or root and VPN state show up in the next
            // call.
            val requestBuilder = request.newBuilder()
                .header("USER-LOCALE", ChatUser.getLocale().language)
                .header("USER-COUNTRY", ChatUser.getLocale().country)
                .header("USER-UNIQUE-KEY", ChatUser.getUserUniqueKey())
                .header("USER-DEVICE", Build.DEVICE)
                .header("USER-MANUFACTURER", Build.MANUFACTURER)
                .header(
                    "USER-LANGUAGE",
                    Prefs.getString("priority.select.language", "none")
                )
                .header(
                    "USER-VERSION", AppContext.getMainContext().getVersionCode().toString()
                )
                .header("USER-CLIENT", AppContext.getString(R.string.client_type))
                .header("USER-TOKEN", Prefs.getString("fcm.token", ""))
                .header("USER-ROOTING", if (RootDetector.isRooted()) "true" else "false")
                .header(
                    "USER-PLAY-STORE",
                    if (AppContext.getMainContext().isPlayServicesAvailable()) "true" else "false"
                )
                .header("X-USER-USING-VPN", if (RootDetector.isVpnConnected()) "true" else "false")

            // Only the request is changed; the response is returned as it comes.
            return chain.proceed(requestBuilder.build())
        }
    }
}
