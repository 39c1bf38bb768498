package com.torralix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.torralix.model.MediaType;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Paths for new media files, and file clean-up.
 */
public class FileUtil {

    /**
     * Keeps names made within the same millisecond apart.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * @param type MediaType.PHOTO or MediaType.VIDEO
     * @return a new .jpg path in the public Pictures folder, or .mp4 in Movies for a video
     */
    public static String buildMediaPath(String type) {
        // Any type but VIDEO, null included, goes to Pictures and gets .jpg.
        String dir = MediaType.VIDEO.equals(type) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        return buildPath(Environment.getExternalStoragePublicDirectory(dir), type);
    }

    /**
     * @return a new path of the type in the app's cache folder
     */
    public static String buildCacheMediaPath(Context context, String type) {
        return buildPath(context.getCacheDir(), type);
    }

    private static String buildPath(File dir, String type) {
        // The result is ignored, because an existing folder also returns false. A folder that
        // cannot be made shows up only when the file is written.
        dir.mkdirs();
        // Name is millis + "_" + counter. The counter splits names made in the same millisecond;
        // it restarts each launch, by which time the clock has moved on.
        String name = System.currentTimeMillis() + "_" + COUNTER.incrementAndGet()
                + (MediaType.VIDEO.equals(type) ? ".mp4" : ".jpg");
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Deletes the file if there is one; a null path does nothing.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            // delete's result is ignored, so a missing file is not an error.
            new File(path).delete();
        }
    }

    /**
     * Saves the bitmap as a JPEG.
     *
     * @return false when it could not be written
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try {
            ImageUtil.saveBitmap(path, bitmap);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
