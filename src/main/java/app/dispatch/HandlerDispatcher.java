/*
 * Abstract base tying the Handler-backed dispatcher to kotlinx MainCoroutineDispatcher; the marker
 * constructor only delegates.
 */
package app.dispatch;

import kotlinx.coroutines.MainCoroutineDispatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class HandlerDispatcher extends MainCoroutineDispatcher {
    private HandlerDispatcher() {
    }

    public HandlerDispatcher(DefaultConstructorMarker marker) {
        this();
    }
}
