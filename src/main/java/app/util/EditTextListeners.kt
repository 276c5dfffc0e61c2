package app.util

import android.widget.EditText

/**
 * Extension form of EditTextExtensionsKt.addAfterTextChangedListener, for Kotlin callers.
 */
fun EditText.addAfterTextChangedListener(afterTextChanged: (String) -> Unit) =
    EditTextExtensionsKt.addAfterTextChangedListener(this, afterTextChanged)
