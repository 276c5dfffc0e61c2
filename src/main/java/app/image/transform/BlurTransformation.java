/*
 * Blurs an image for Glide by first shrinking it by the sampling factor, then blurring the small
 * copy with RenderScript or, when that throws, with a software blur. The result stays at the
 * reduced size. Radius and sampling set the disk cache key, equality and hash, so two instances
 * with the same settings share cached output.
 */
package app.image.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.RSRuntimeException;

import java.security.MessageDigest;

import jp.wasabeef.glide.transformations.internal.FastBlur;
import jp.wasabeef.glide.transformations.internal.RSBlur;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class BlurTransformation extends BitmapTransformation {

    private final int radius;
    private final int sampling;

    /**
     * Defaults to radius 25 with no downsampling.
     */
    public BlurTransformation() {
        this(25, 1);
    }

    public BlurTransformation(int radius, int sampling) {
        super();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // Both settings go into the key so images blurred with different settings are cached
        // apart.
        digest.update(("jp.wasabeef.glide.transformations.BlurTransformation.1" + radius + "," + sampling).getBytes(Key.CHARSET));
    }

    @Override
    protected Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Sampling must be positive, and integer division truncates, so a 401x300 source with
        // sampling 4 gives 100x75.
        int scaledWidth = width / sampling;
        int scaledHeight = height / sampling;

        Bitmap scaledBitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        copyDensity(bitmap, scaledBitmap);

        Canvas canvas = new Canvas(scaledBitmap);
        // Scaling the canvas shrinks the whole source into the smaller bitmap, and the filter flag
        // smooths the downscale.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Fall back to the software blur when RenderScript fails
        try {
            scaledBitmap = RSBlur.blur(context, scaledBitmap, radius);
        } catch (RSRuntimeException e) {
            scaledBitmap = FastBlur.blur(scaledBitmap, radius, true);
        }

        return scaledBitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlurTransformation) {
            BlurTransformation other = (BlurTransformation) o;
            return other.radius == radius && other.sampling == sampling;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Equal radius and sampling give equal hashes, matching equals; for example, radius 25 and
        // sampling 1 give 737513610 + 25000 + 10 = 737538620.
        return 737513610 + radius * 1000 + sampling * 10;
    }

    @Override
    public String toString() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
