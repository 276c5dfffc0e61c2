/*
 * Builds a Handler for a Looper, asynchronous when asked and the API level allows, and otherwise a
 * plain one. It uses the createAsync factory from API 28, the hidden async constructor from 16,
 * and a plain Handler below 16 or when that constructor is missing.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper

object HandlerFactory {
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async && Build.VERSION.SDK_INT >= 16) {
            if (Build.VERSION.SDK_INT >= 28) {
                // API 28 and above: call Handler.createAsync reflectively.
                return Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                ).invoke(null, looper) as Handler
            }
            try {
                // Below API 28: use the (Looper, Callback, boolean) constructor.
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                // Null callback and true for async, so messages are posted as asynchronous.
                return constructor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // Constructor missing: fall back to a plain handler.
            }
        }
        return Handler(looper)
    }

    /**
     * Any exception while building the async main-looper handler leaves this null.
     */
    private val mainHandlerDispatcher =
        runCatching { HandlerContext(createHandler(Looper.getMainLooper(), true)) }
            .getOrNull()
}
