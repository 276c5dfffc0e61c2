package app.core

import android.content.Context
import androidx.annotation.StringRes

/**
 * Holds the application context; the Application sets it first thing in onCreate.
 */
object AppContext {

    private lateinit var appContext: Context

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun get(): Context = appContext

    @JvmStatic
    fun getContext(): Context = appContext

    @JvmStatic
    fun getMainContext(): Context = appContext

    @JvmStatic
    fun getString(@StringRes resId: Int): String = appContext.getString(resId)
}
