/*
 * Shows one photo full screen in a zoomable PhotoView, with the window flagged secure, loading the
 * path extra through Glide. If the load succeeds and a timeout extra is present, a once-a-second
 * timer shows a countdown and finishes the activity at zero. A failed load only shows a toast. On
 * destroy the timer is cancelled and Glide's disk cache is cleared on an RxJava io thread.
 */
package kr.pelvara.common.photo;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import res.AnimRes;
import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;

import app.util.AppUtilsKt;

import base.BaseActivity;

import app.core.AppContext;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import kr.pelvara.common.widget.OutlineTextView;

import com.bumptech.glide.load.engine.GlideException;

public final class PhotoViewActivity extends BaseActivity {

    public static final ExtraKeys keys = new ExtraKeys();
    private static final String photoPathKey;
    private static final String timeoutKey;
    /**
     * One Timer per activity. Once cancelled it cannot schedule again, so the countdown can be
     * started only before it ends or the activity is destroyed.
     */
    private Timer timer = new Timer();
    /**
     * Counts countdown ticks already shown; it starts at 0 and is never reset.
     */
    private int secondsElapsed;

    public static final String getPhotoPathKey() {
        return PhotoViewActivity.photoPathKey;
    }

    public static final String getTimeoutKey() {
        return PhotoViewActivity.timeoutKey;
    }

    public static final Timer access$getTimer$p(PhotoViewActivity $this) {
        return $this.timer;
    }

    public static final int access$getSecondsElapsed$p(PhotoViewActivity $this) {
        return $this.secondsElapsed;
    }

    public static final void access$setSecondsElapsed$p(PhotoViewActivity $this, int value) {
        $this.secondsElapsed = value;
    }

    public static final void access$startCountdown(PhotoViewActivity $this, long millis) {
        $this.startCountdown(millis);
    }

    /**
     * Glide requires clearDiskCache to run off the main thread, so it is called only from the
     * scheduled task in onDestroy.
     */
    private static final void clearGlideDiskCache() {
        Glide.get(AppContext.get()).clearDiskCache();
    }


    static {
        photoPathKey = "key.photo.path";
        timeoutKey = "key.photo.timeout";
    }

    private final void startCountdown(long millis) {
        // Truncates to whole seconds, so 5500 ms gives 5.
        final int seconds = (int) (millis / 1000);
        final Animation anim = AnimationUtils.loadAnimation(this, AnimRes.resId);
        // The first tick runs at once and then every 1000 ms on the Timer's own thread, so UI work
        // is posted to the main thread.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PhotoViewActivity.this.runOnUiThread(() -> showCountdownTick(PhotoViewActivity.this, anim, seconds));
            }
        }, 0L, 1000L);
    }

    private static final void showCountdownTick(PhotoViewActivity this$0, Animation anim, int seconds) {
        ((OutlineTextView) this$0.findViewById(IdRes.countdown)).clearAnimation();
        ((OutlineTextView) this$0.findViewById(IdRes.countdown)).startAnimation(anim);
        // Post-increment pairs each tick with the count before it. With seconds = 3, the ticks
        // show 3, 2 and 1, and the fourth tick finishes. A timeout below 1000 ms finishes on the
        // first tick.
        int elapsed = this$0.secondsElapsed;
        this$0.secondsElapsed = elapsed + 1;
        int remaining = seconds - elapsed;
        if (remaining <= 0) {
            this$0.timer.purge();
            this$0.timer.cancel();
            this$0.finish();
            return;
        }
        ((OutlineTextView) this$0.findViewById(IdRes.countdown)).setVisibility(0);
        OutlineTextView outlineTextView = (OutlineTextView) this$0.findViewById(IdRes.countdown);
        String string = this$0.getString(StringIds.seconds);
        // The seconds string resource must hold one integer format specifier.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(remaining)}, 1));
        outlineTextView.setText(format);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE
        getWindow().addFlags(8192);
        setContentView(LayoutRes.activityPhotoView);
        // Read as a plain Object so that Glide picks a loader from the value's runtime type.
        Object uri = getIntent().getExtras().get(getPhotoPathKey());
        Glide.with(this).load(uri).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                AppUtilsKt.showToastResource(PhotoViewActivity.this, StringIds.loadFailed, 0);
                // Returning true marks the failure as handled, so Glide does not pass it on to the
                // PhotoView target.
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                // -1 means no timeout. Any other value starts the countdown, and zero or a
                // negative value finishes on the first tick.
                long timeout = PhotoViewActivity.this.getIntent().getLongExtra(PhotoViewActivity.keys.getTimeoutKey(), -1L);
                if (timeout != -1) {
                    PhotoViewActivity.access$startCountdown(PhotoViewActivity.this, timeout);
                    // Returning false lets Glide set the drawable into the PhotoView as usual.
                    return false;
                }
                return false;
            }
        }).into((PhotoView) findViewById(IdRes.imageView));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer thread, and a countdown still running with it.
        this.timer.cancel();
        // The cache is cleared on an io thread because Glide forbids this on the main thread; it
        // goes through AppContext rather than the destroyed activity.
        io.reactivex.rxjava3.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public final void run() {
                PhotoViewActivity.clearGlideDiskCache();
            }
        });
    }


    /**
     * Same pattern as the album screen: the single keys instance exposes the photo path and
     * timeout extra names.
     */
    public static final class ExtraKeys {
        private ExtraKeys() {
        }

        public final String getPhotoPathKey() {
            return PhotoViewActivity.getPhotoPathKey();
        }

        public final String getTimeoutKey() {
            return PhotoViewActivity.getTimeoutKey();
        }
    }
}
