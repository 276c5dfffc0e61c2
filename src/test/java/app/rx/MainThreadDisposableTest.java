/*
 * Checks that a MainThreadDisposable runs its cleanup once however often it is disposed, and
 * always on the main thread. A call from the main thread cleans up at once; a call from another
 * thread marks it disposed but posts the cleanup.
 */
package app.rx;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.pelvara.common.AppTestBase;

public class MainThreadDisposableTest extends AppTestBase {

    private static MainThreadDisposable recording(List<Thread> runs) {
        return new MainThreadDisposable() {
            @Override protected void onDispose() { runs.add(Thread.currentThread()); }
        };
    }

    @Test
    public void disposesOnceOnTheMainThread() throws Exception {
        List<Thread> runs = new CopyOnWriteArrayList<>();
        MainThreadDisposable onMain = recording(runs), fromWorker = recording(runs);
        onMain.dispose();
        onMain.dispose();
        // The second dispose adds no run.
        assertEquals(1, runs.size());

        // Off the main thread the cleanup is posted to the main thread.
        Thread worker = new Thread(() -> {
            fromWorker.dispose();
            fromWorker.dispose();
        });
        worker.start();
        worker.join();
        // After the worker both report disposed, yet only the main-thread cleanup has run; the
        // worker's waits for the main looper.
        assertTrue(onMain.isDisposed() && fromWorker.isDisposed() && runs.size() == 1);
        ShadowLooper.idleMainLooper();
        Thread main = Looper.getMainLooper().getThread();
        // Each cleanup ran once, both on the main thread.
        assertEquals(Arrays.asList(main, main), runs);
    }
}
