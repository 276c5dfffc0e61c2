/*
 * Manages files under one folder of the app cache directory, which has a video subfolder. Creator
 * methods name files by the current time in milliseconds and go through createFile, which empties
 * any file at the same path first. compressIfLarge and saveBitmap shrink images by re-encoding
 * them into new files in the same folder.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.chat.StringIds;
import app.core.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheFiles {
    /**
     * Resolved once at class load, so the app context must exist before this class is first used.
     */
    private static final String cacheDirPath = (AppContext.getContext().getCacheDir().getAbsolutePath() + File.separator + AppContext.getString(StringIds.cacheDirName));
    private static final String videoDirPath = (cacheDirPath + File.separator + "/video");

    private static void createFile(File outputFile) {
        // Parent folders are made first because createNewFile fails when they are missing; an
        // existing file is deleted so the caller gets an empty one.
        outputFile.getParentFile().mkdirs();
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearAll() {
        deleteRecursively(new File(cacheDirPath));
        clearTempFiles();
    }

    public static void clearVideos() {
        deleteRecursively(new File(videoDirPath));
    }

    /**
     * Walks depth first and deletes each file it reaches; a null, missing or unlistable path
     * returns without action.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                if (file.listFiles() == null) {
                    return;
                }
                File[] listFiles = file.listFiles();
                for (File child : listFiles) {
                    deleteRecursively(child);
                }
                return;
            }
            file.delete();
        }
    }

    public static String getExtension(String name) {
        // With no dot, lastIndexOf gives -1, so the whole name comes back: "clip.mp4" gives "mp4",
        // and "clip" gives "clip".
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public static File getTempImageFile() {
        return new File(cacheDirPath + "/temp.jpg");
    }

    public static File getFirstVideoFile() {
        // Null when the folder is missing; listFiles gives no set order, so the first entry is
        // whichever one the file system lists first.
        File[] videos = new File(videoDirPath).listFiles();
        if (videos == null) {
            return null;
        }
        if (videos.length == 0) {
            return null;
        }
        return videos[0];
    }

    public static void clearTempFiles() {
        // Creating and then deleting one file of each kind leaves the cache and video folders in
        // place; any exception is dropped.
        new File(videoDirPath).mkdirs();
        try {
            createTempImageFile().delete();
            createVideoFile().delete();
            createVideoFileInDir().delete();
        } catch (Exception e) {
        }
    }

    public static File createVideoFile() {
        // Two calls in the same millisecond produce the same path, and createFile replaces the
        // earlier file.
        File file = new File(cacheDirPath + "/" + System.currentTimeMillis() + ".mp4");
        createFile(file);
        return file;
    }

    public static File createImageFile(String extension) {
        File file = new File(cacheDirPath + "/" + System.currentTimeMillis() + "." + extension);
        createFile(file);
        return file;
    }

    public static File createFileWithExtension(String extension) {
        File file = new File(cacheDirPath + "/" + System.currentTimeMillis() + "." + extension);
        createFile(file);
        return file;
    }

    public static File createTempImageFile() {
        File tempFile = new File(cacheDirPath + "/temp.jpg");
        createFile(tempFile);
        return tempFile;
    }

    public static File createVideoFileInDir() {
        File file = new File(videoDirPath, System.currentTimeMillis() + ".mp4");
        createFile(file);
        return file;
    }

    public static String buildNewFileName(File inputName) {
        return System.currentTimeMillis() + "." + getExtension(inputName.getName());
    }

    public static String randomGenerateFileName(File inputName) {
        return buildNewFileName(inputName);
    }

    // Halves the image resolution until the file is below 1 MB.
    public static File compressIfLarge(File imageFile) {
        // The check is strict, so a file of exactly 1048576 bytes is re-encoded. Each pass decodes
        // at half width and height and writes a new timestamped file, and earlier files stay on
        // disk. Example: 4000x3000 becomes 2000x1500, then 1000x750 if still too large.
        double oneMB = 1024.0d * 1024.0d;
        if (((double) imageFile.length()) < oneMB) {
            return imageFile;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        return compressIfLarge(saveBitmap(BitmapFactory.decodeFile(imageFile.getPath(), options), createFileWithExtension(getExtension(imageFile.getName())), 100));
    }

    public static File saveBitmap(Bitmap bitmap, File imageFile, int quality) {
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // The output is JPEG at the given quality, whatever the file's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }
}
