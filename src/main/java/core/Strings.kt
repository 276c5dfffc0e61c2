package core

import androidx.annotation.StringRes
import app.core.AppContext

object Strings {

    @JvmStatic
    fun get(@StringRes resId: Int): String = AppContext.getString(resId)
}
