/*
 * Checks the coroutine start helpers with a dispatcher on the main looper. Undispatched starts
 * finish inside the call, cancellable starts post and finish only once the main looper runs, a
 * start on a cancelled job skips the block and reports the cause, and executeInScope returns or
 * throws what its body does. Completion records each resumeWith so every case can read its
 * outcome.
 */
package app.coroutine;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.CancellationException;

import app.coroutine.context.CombinedContext;
import app.dispatch.HandlerContext;
import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.*;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.*;
import kotlinx.coroutines.internal.ScopeCoroutine;
import kr.pelvara.common.AppTestBase;

public class CoroutineStartTest extends AppTestBase {

    /**
     * Collects every result handed to resumeWith. Because kotlin.Result is an inline class, a
     * success arrives as the raw value and a failure as Result.Failure; failure() reads only the
     * first result and expects it to be a failure.
     */
    private static final class Completion implements Continuation<Object> {
        final CoroutineContext context;
        final List<Object> results = new ArrayList<>();
        Completion(CoroutineContext context) { this.context = context; }
        @Override public CoroutineContext getContext() { return context; }
        @Override public void resumeWith(Object result) { results.add(result); }
        Throwable failure() { return ((Result.Failure) results.get(0)).exception; }
    }

    @Test
    public void startHelpersRunAtOnceOrThroughTheDispatcherAndHonourCancellation() {
        HandlerContext main = new HandlerContext(new Handler(Looper.getMainLooper()));

        // Undispatched: runs at once; the result or failure goes straight to the completion.
        Completion direct = new Completion(main), failing = new Completion(main);
        CoroutineUtilsKt.startCoroutineUndispatched((r, c) -> r + "!", "a", direct);
        CoroutineUtilsKt.startCoroutineUndispatched((r, c) -> { throw new IllegalStateException("boom"); }, "a", failing);
        assertEquals("a!", direct.results.get(0));
        assertEquals("boom", failing.failure().getMessage());

        // Cancellable starts resume through the context's dispatcher.
        Completion posted = new Completion(main), resumed = new Completion(main);
        CoroutineHelpersKt.startCoroutineWithReceiver((r, c) -> r + "?", "b", posted, null);
        CoroutineHelpersKt.startContinuation(IntrinsicsKt.createCoroutineUnintercepted((Function1<Continuation<? super Object>, Object>) c -> "d", resumed), resumed);
        // Neither completion has a result until the main looper runs the posted work.
        assertTrue(posted.results.isEmpty() && resumed.results.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals("b?", posted.results.get(0));
        assertEquals("d", resumed.results.get(0));

        // Cancelled job: the block never runs; onCancellation and the completion get the cause.
        Job job = JobKt.Job(null);
        // The job is cancelled before the start, so the block must never run.
        job.cancel((CancellationException) null);
        Completion cancelled = new Completion(new CombinedContext(job, main));
        List<Object> seen = new ArrayList<>();
        // The block would add "c"; onCancellation adds the cause and returns Unit because add
        // returns true, so one entry that is a CancellationException proves only the cancellation
        // path ran.
        CoroutineHelpersKt.startCoroutineWithReceiver((r, c) -> seen.add(r), "c", cancelled, e -> seen.add(e) ? Unit.INSTANCE : null);
        ShadowLooper.idleMainLooper();
        assertTrue(seen.size() == 1 && seen.get(0) instanceof CancellationException);
        assertTrue(cancelled.failure() instanceof CancellationException);

        // executeInScope returns the body's value, or throws its failure.
        assertEquals("xy", CoroutineUtilsKt.executeInScope(new ScopeCoroutine<>(main, direct), "x", (r, c) -> r + "y"));
        assertThrows(IllegalArgumentException.class, () -> CoroutineUtilsKt.executeInScope(new ScopeCoroutine<>(main, direct), "x",
                (r, c) -> { throw new IllegalArgumentException(); }));
    }
}
