package util;

import android.graphics.BitmapFactory;

import app.util.Pair2;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Width and height in pixels of the image file at path, read from its header only. A file
     * that cannot be decoded gives -1 for both.
     */
    public static Pair2<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Pair2<>(options.outWidth, options.outHeight);
    }
}
