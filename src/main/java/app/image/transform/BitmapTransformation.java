/*
 * Lets subclasses build a Glide bitmap transformation by supplying only transformBitmap. transform
 * checks the requested size, replaces the original-size marker with the source's own dimensions,
 * calls the subclass with the shared bitmap pool, and wraps any new bitmap in a pool-backed
 * resource.
 */
package app.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.util.Util;

/**
 * A base class for simple Bitmap transformations.
 */
public abstract class BitmapTransformation implements Transformation<Bitmap> {
    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        // Glide's check passes positive sizes or Target.SIZE_ORIGINAL, and any other zero or
        // negative value stops here.
        if (!Util.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException(
                    "Cannot apply transformation on width: " + outWidth + " or height: "
                            + outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        }

        BitmapPool pool = com.bumptech.glide.Glide.get(context).getBitmapPool();
        Bitmap toTransform = resource.get();

        // Integer.MIN_VALUE is Target.SIZE_ORIGINAL, so for a 640x480 source with outWidth
        // SIZE_ORIGINAL and outHeight 200 the subclass gets 640x200.
        int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
        int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
        Bitmap transformed = transformBitmap(context.getApplicationContext(), pool, toTransform, targetWidth,
                targetHeight);

        final Resource<Bitmap> result;
        // If the subclass returns its input unchanged, the original resource is returned instead
        // of wrapping the same bitmap twice.
        if (toTransform.equals(transformed)) {
            result = resource;
        } else {
            result = BitmapResource.obtain(transformed, pool);
        }

        return result;
    }

    protected abstract Bitmap transformBitmap(Context context, BitmapPool pool, Bitmap toTransform, int width,
                                              int height);


    /**
     * Carries the source density over so the new bitmap draws at the same scale.
     */
    void copyDensity(Bitmap source, Bitmap target) {
        target.setDensity(source.getDensity());
    }
}
