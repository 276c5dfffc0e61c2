package app.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import engine.ResourceRef;

import load.ResourceTransform;

import pool.BitmapRecycler;

import resource.BitmapResources;

import util.ImageUtil;

/**
 * A base class for simple Bitmap transformations.
 */
public abstract class BitmapTransformation implements ResourceTransform<Bitmap> {
    @Override
    public final ResourceRef<Bitmap> transform(Context context, ResourceRef<Bitmap> resource, int outWidth, int outHeight) {
        // Integer.MIN_VALUE passes this check as the "original size" marker; other sizes of zero
        // or less throw.
        if (!ImageUtil.isValidDimensions(outWidth, outHeight)) {
            throw new IllegalArgumentException(
                    "Cannot apply transformation on width: " + outWidth + " or height: "
                            + outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        }

        BitmapRecycler pool = com.bumptech.glide.Glide.d(context).g();
        Bitmap toTransform = resource.get();

        // The marker takes the source size: a 640x480 source with both sizes MIN_VALUE gives
        // targets 640 and 480.
        int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
        int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
        Bitmap transformed = transformBitmap(context.getApplicationContext(), pool, toTransform, targetWidth,
                targetHeight);

        final ResourceRef<Bitmap> result;
        // If the subclass hands back the same bitmap, the incoming resource is returned as is
        // instead of being wrapped again with the pool.
        if (toTransform.equals(transformed)) {
            result = resource;
        } else {
            result = BitmapResources.wrap(transformed, pool);
        }

        return result;
    }

    protected abstract Bitmap transformBitmap(Context context, BitmapRecycler pool, Bitmap toTransform, int width,
                                              int height);


    /**
     * Keeps the source density on the new bitmap, so it is drawn at the same scale.
     */
    void copyDensity(Bitmap exampleBitmap, Bitmap object) {
        object.setDensity(exampleBitmap.getDensity());
    }
}
