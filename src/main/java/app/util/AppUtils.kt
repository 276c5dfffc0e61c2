/*
 * Context extension helpers for colours, package version data, keyboard hiding, Play Services
 * checks, toasts and opening the payment screen. The toast helpers all end in Toast.makeText, with
 * defaults versions that take a bit mask for Java callers.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.R
import app.core.AppContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kr.pelvara.common.payment.PaymentActivity

fun Context.getColorCompat(@ColorRes id: Int) = ContextCompat.getColor(this, id)

/**
 * Returns 0 if the package lookup fails.
 */
fun Context.getVersionCode(): Int {
    return try {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        pInfo.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        0
    }
}

/**
 * Returns an empty string if the package lookup fails.
 */
fun Context.getVersionName(): String {
    return try {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        pInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        ""
    }
}

/**
 * The receiver must be an Activity, since the window token comes from its content view.
 */
fun Context.hideKeyboard() {
    val imm = AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(
        (this as Activity).window.decorView.findViewById<View>(android.R.id.content).windowToken,
        0
    )
}

/**
 * Only ConnectionResult.SUCCESS counts as available; any other code, even one the user could
 * resolve, gives false.
 */
fun Context.isPlayServicesAvailable(): Boolean {
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    val result = googleApiAvailability.isGooglePlayServicesAvailable(this)
    return result == ConnectionResult.SUCCESS
}

fun Context.showToastResource(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, resId, duration).show()
}

/**
 * Same as showToastResource, under a second name.
 */
fun Context.showToast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) = showToastResource(resId, duration)

fun Context.showToastMessage(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

/**
 * The forms Java callers use: bit 2 of the mask means the duration was left out (short).
 */
fun showToastResourceDefaults(context: Context, @StringRes resId: Int, duration: Int, mask: Int, marker: Any?) =
    context.showToastResource(resId, if (mask and 2 != 0) Toast.LENGTH_SHORT else duration)

/**
 * Same mask rule for a text message, e.g. mask 3 has bit 2 set and gives LENGTH_SHORT, while mask
 * 1 uses duration.
 */
fun showToastMessageDefaults(context: Context, message: String, duration: Int, mask: Int, marker: Any?) =
    context.showToastMessage(message, if (mask and 2 != 0) Toast.LENGTH_SHORT else duration)

/**
 * The target class name comes from a string resource; if no class has that name, PaymentActivity
 * opens instead.
 */
fun Context.openPaymentActivity() {
    val paymentClassName = getString(R.string.payment_activity)
    try {
        val paymentClass = Class.forName(paymentClassName)
        startActivity(Intent(this, paymentClass))
    } catch (cnfe: ClassNotFoundException) {
        startActivity(Intent(this, PaymentActivity::class.java))
    }

}
