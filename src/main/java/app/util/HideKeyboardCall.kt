package app.util

import android.content.Context

/** The plain-call form of Context.hideKeyboard, as AttachView calls it. */
fun hideKeyboard(context: Context) = context.hideKeyboard()
