/*
 * Checks several small app utilities in one test: joining strings, equality of strings,
 * phone-number validation, shrinking cached images, chaining completables, and the default
 * schedulers that are tied to a screen. Each part asserts only visible results. The image part
 * writes and decodes real files and measures them. The scheduler part runs the main looper through
 * `until` while it waits for a value made on a background thread.
 */
package app.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.util.*;

import base.BaseActivity;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;
import kr.pelvara.common.AppTestBase;

/**
 * Native graphics mode makes bitmaps really encode and decode, so the file sizes and JPEG bounds
 * below are real measurements.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdleHelpersTest extends AppTestBase {

    @Test
    public void idleUtilHelpersDoWhatTheirNamesSay() throws IOException {
        assertEquals("a, b, c", ListJoiner.INSTANCE.joinStrings(Arrays.asList("a", "b", "c"), ", "));
        assertTrue(StringUtils.allEqual("x", "x", "x") && !StringUtils.allEqual("x", "y") && !StringUtils.allEqual("", ""));
        // Two numbers with different prefixes are accepted, one of 11 digits and one of 10.
        assertTrue(PhoneNumberKt.isValidPhone("01012345678") && PhoneNumberKt.isValidPhone("0161234567"));
        // Rejected: a third prefix at the valid length, and a number with one digit too many.
        assertFalse(PhoneNumberKt.isValidPhone("01212345678") || PhoneNumberKt.isValidPhone("010123456789"));

        // An image over 1 MB is halved until the JPEG written is under 1 MB; a small file stays.
        CacheFiles.clearAll();
        // Seeded random pixels compress badly, so a 1200×1200 PNG at quality 100 goes over 1 MB.
        // OR-ing in 0xff000000 sets every pixel's alpha byte, which makes each pixel opaque.
        int[] noise = new Random(1).ints(1200 * 1200).map(v -> v | 0xff000000).toArray();
        File big = CacheFiles.saveBitmap(Bitmap.createBitmap(noise, 1200, 1200, Bitmap.Config.ARGB_8888),
                CacheFiles.createImageFile("png"), 100);
        // This precondition makes sure the shrinking branch is the one being tested.
        assertTrue(big.length() >= 1024 * 1024);
        File small = CacheFiles.compressIfLarge(big);
        // Each entry in /proc/self/fd is a link for one descriptor this process has open.
        // Canonical paths resolve those links to file paths, so they can be compared with the
        // result file.
        for (File fd : new File("/proc/self/fd").listFiles()) // each save closes its file
            assertNotEquals(small.getCanonicalPath(), fd.getCanonicalPath());
        assertTrue(small.length() < 1024 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(small.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // A single halving, from 1200 to 600, already brings the JPEG under 1 MB, so the width is
        // exactly 600.
        assertEquals(600, bounds.outWidth);
        // For a file already under 1 MB, the very same File object comes back.
        assertSame(small, CacheFiles.compressIfLarge(small));

        // andThenCompletable: the second runs only after the first completes.
        List<String> order = new ArrayList<>();
        // Both actions run on the test thread, so `order` is filled by the time `test()` returns.
        RxExtensionsKt.andThenCompletable(Completable.fromAction(() -> order.add("first")),
                Completable.fromAction(() -> order.add("then"))).test().assertComplete();
        // When the first completable fails, the second is skipped, so "never" must not reach
        // `order`.
        RxExtensionsKt.andThenCompletable(Completable.error(new IOException("x")),
                Completable.fromAction(() -> order.add("never"))).test().assertError(IOException.class);
        assertEquals(Arrays.asList("first", "then"), order);

        // applyDefaultSchedulers: work on computation, results on main, ended with the screen.
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        // Slot 0 records the thread that did the work and slot 1 the thread that received the
        // value.
        Thread[] threads = new Thread[2];
        TestObserver<Integer> result = SchedulerExtensionsKt.applyDefaultSchedulers(Observable.fromCallable(() -> {
            threads[0] = Thread.currentThread();
            return 1;
        }), screen.get()).doOnNext(v -> threads[1] = Thread.currentThread()).test();
        // The value is handed to the main thread, and it arrives only while the looper runs.
        // `until` keeps the looper running.
        until(() -> result.values().size() == 1);
        // RxJava names its computation threads with this prefix.
        assertTrue(threads[0].getName().startsWith("RxComputation"));
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
        // `Observable.never()` never ends by itself, so completing on `pause()` shows the binding
        // ends the stream when the screen pauses.
        TestObserver<Object> bound = SchedulerExtensionsKt.applyDefaultSchedulers(Observable.never(), screen.get()).test();
        screen.pause();
        bound.assertComplete();
    }
}
