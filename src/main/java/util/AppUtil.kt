package util

import android.content.Context
import app.util.getVersionCode
import app.util.isPlayServicesAvailable

/**
 * Function forms of the app.util Context extensions, as RetrofitManager calls them.
 */
object AppUtil {

    fun getVersionCode(context: Context): Int = context.getVersionCode()

    fun isPlayServicesAvailable(context: Context): Boolean = context.isPlayServicesAvailable()
}
