/*
 * Coroutine dispatcher that runs blocks by posting them to an Android Handler, paired with an
 * immediate twin that shares the same handler and name. Each non-immediate instance builds its
 * twin in the constructor, and the twin refers to itself, so the pair stops at two objects. equals
 * and hashCode use the handler's identity plus the immediate flag.
 */
package app.dispatch;

import android.os.Handler;
import android.os.Looper;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HandlerContext extends HandlerDispatcher {
    private final Handler handler;
    private final String name;
    private final boolean isImmediate;
    private volatile HandlerContext _immediate;
    private final HandlerContext immediateDispatcher;

    /**
     * Bit 2 of the mask marks the name as left out, so it becomes null.
     */
    public HandlerContext(Handler handler, String name, int mask, DefaultConstructorMarker marker) {
        this(handler, (mask & 2) != 0 ? null : name);
    }

    public HandlerContext(Handler handler, String name) {
        this(handler, name, false);
    }

    public HandlerContext(Handler handler) {
        this(handler, null);
    }

    private HandlerContext(Handler handler, String name, boolean isImmediate) {
        super(null);
        this.handler = handler;
        this.name = name;
        this.isImmediate = isImmediate;
        // The twin points at itself here, which stops the code below from building another twin
        // and recursing.
        this._immediate = isImmediate ? this : null;
        HandlerContext handlerContext = this._immediate;
        if (handlerContext == null) {
            handlerContext = new HandlerContext(handler, name, true);
            this._immediate = handlerContext;
        }
        this.immediateDispatcher = handlerContext;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // Every block goes through the handler's queue, even when the caller is already on the
        // handler's thread.
        this.handler.post(block);
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        if (!this.isImmediate) {
            return true;
        }
        // Looper.myLooper() is null on a thread without a looper, which never equals the handler's
        // looper, so dispatch is needed there.
        Looper myLooper = Looper.myLooper();
        Looper handlerLooper = this.handler.getLooper();
        return !Intrinsics.areEqual(myLooper, handlerLooper);
    }

    @Override
    public HandlerContext getImmediate() {
        return this.immediateDispatcher;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the Handler's identity and the immediate flag, so a context and its
        // immediate twin are not equal and switching between them dispatches.
        return other instanceof HandlerContext ? ((HandlerContext) other).handler == this.handler
                && ((HandlerContext) other).isImmediate == this.isImmediate : false;
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so a context and
        // its twin usually hash differently.
        return System.identityHashCode(this.handler) ^ (this.isImmediate ? 1231 : 1237);
    }

    @Override
    public String toString() {
        String toStringInternalImpl = toStringInternalImpl();
        if (toStringInternalImpl != null) {
            return toStringInternalImpl;
        }
        String displayName = this.name;
        if (displayName == null) {
            displayName = this.handler.toString();
        }
        return this.isImmediate ? displayName + ".immediate" : displayName;
    }
}
