/*
 * Checks that coroutines launched on a HandlerContext run on the handler's looper: a worker
 * thread's looper for one, the main looper for the others. The plain context posts even when
 * already on its looper, while getImmediate runs the body at once.
 */
package app.dispatch;

import static org.junit.Assert.*;

import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.*;

import kotlin.Unit;
import kotlinx.coroutines.*;
import kr.pelvara.common.AppTestBase;

public class HandlerContextTest extends AppTestBase {

    private static void launch(HandlerContext context, Runnable body) {
        BuildersKt.launch(GlobalScope.INSTANCE, context, CoroutineStart.DEFAULT, (scope, c) -> {
            body.run();
            return Unit.INSTANCE;
        });
    }

    @Test
    public void coroutineDispatchedOnHandlerContextRunsOnItsLooper() throws Exception {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        HandlerContext worker = new HandlerContext(HandlerFactory.createHandler(thread.getLooper(), true));
        CompletableFuture<Looper> ranOn = new CompletableFuture<>();
        launch(worker, () -> ranOn.complete(Looper.myLooper()));
        // Waits at most five seconds for the body to report its looper.
        assertSame(thread.getLooper(), ranOn.get(5, TimeUnit.SECONDS));
        thread.quitSafely();

        // On its own looper the plain context still posts; the immediate twin runs at once.
        HandlerContext main = new HandlerContext(HandlerFactory.createHandler(Looper.getMainLooper(), true));
        List<String> ran = new ArrayList<>();
        launch(main, () -> ran.add("posted"));
        launch(main.getImmediate(), () -> ran.add("immediate"));
        // Only the immediate launch has run; the posted one waits until the main looper is idled.
        assertEquals(Arrays.asList("immediate"), ran);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("immediate", "posted"), ran);
    }
}
