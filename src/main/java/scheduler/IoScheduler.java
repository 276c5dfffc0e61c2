package scheduler;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The scheduler for background I/O work (RxJava's io scheduler).
 */
public final class IoScheduler {
    public static Scheduler getScheduler() {
        return Schedulers.io();
    }
}
