package util;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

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

    /**
     * Width and height in pixels of the video file at path, read from its metadata.
     */
    public static Pair2<Integer, Integer> getVideoSize(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        Pair2<Integer, Integer> size = new Pair2<>(Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        retriever.release();
        return size;
    }
}
