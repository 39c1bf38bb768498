package com.torralix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image loading, decoding and saving.
 */
public class ImageUtil {

    /**
     * Longest side of a video thumbnail, as for the platform's mini thumbnails.
     */
    private static final int THUMBNAIL_SIZE = 512;

    /**
     * Video frames are made one at a time off the main thread.
     */
    private static final ExecutorService VIDEO_EXECUTOR = Executors.newSingleThreadExecutor();

    public interface ImageCallback {
        void loadImage(Bitmap bitmap, String imagePath);
    }

    /**
     * Loads the image at the url into the view through Universal Image Loader.
     */
    public static void displayImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public static void displayLocalImage(String path, ImageView imageView) {
        displayImage("file://" + path, imageView);
    }

    /**
     * Makes the first frame of the video in the background and hands it to the callback on the
     * main thread. Nothing is handed over when no frame can be read.
     *
     * @param thumbnail true to scale the frame down to at most THUMBNAIL_SIZE on its longer side
     */
    public static void loadImageFromVideo(final String path, final boolean thumbnail, final ImageCallback callback) {
        // Created on the caller's thread but bound to the main looper, so the callback runs on the
        // UI thread whoever calls.
        final Handler handler = new Handler(Looper.getMainLooper());
        VIDEO_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // Can return null; that case is handled below like a failure.
                    frame = retriever.getFrameAtTime();
                    retriever.release();
                } catch (Exception e) {
                    // Not a readable video: no frame.
                }
                if (frame == null) {
                    return;
                }
                // A 1920x1080 frame gives 512/1920 ≈ 0.267, so it becomes 512x288.
                float scale = (float) THUMBNAIL_SIZE / Math.max(frame.getWidth(), frame.getHeight());
                // Only frames larger than THUMBNAIL_SIZE shrink; smaller ones are never scaled up.
                if (thumbnail && scale < 1) {
                    frame = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                            Math.round(frame.getHeight() * scale), true);
                }
                // A final copy for the inner Runnable, since frame is reassigned above.
                final Bitmap bitmap = frame;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loadImage(bitmap, path);
                    }
                });
            }
        });
    }

    /**
     * @return {width, height} of the image file, read without decoding its pixels
     */
    public static int[] getImageSize(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Both values are -1 when the file cannot be decoded; no exception is thrown.
        return new int[]{options.outWidth, options.outHeight};
    }

    public static Bitmap getImageFromLocal(String path) {
        // A size of 0,0 skips subsampling and decodes full size.
        return getImageFromLocal(path, 0, 0);
    }

    /**
     * Decodes the image, subsampled by a power of two while it still covers width x height; a
     * size of 0 decodes it whole.
     */
    public static Bitmap getImageFromLocal(String path, int width, int height) {
        return decode(path, null, width, height);
    }

    /**
     * Writes the bitmap to the path as a JPEG.
     */
    public static void saveBitmap(String path, Bitmap bitmap) throws Exception {
        // Opened before the try, so the finally block only closes a stream that exists.
        FileOutputStream out = new FileOutputStream(path);
        try {
            // compress returns false rather than throwing when it cannot encode. 90 is the JPEG
            // quality out of 100.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot encode " + path);
            }
        } finally {
            // Closed whether encoding succeeded or threw.
            out.close();
        }
    }

    /**
     * Decodes JPEG data and scales it to cover width x height, cutting off what stands out
     * evenly on both sides.
     */
    public static Bitmap getResizeBitmap(byte[] jpeg, int width, int height) {
        // Subsampling keeps the decoded bitmap at least width x height, so extractThumbnail only
        // crops and shrinks, never enlarges.
        return ThumbnailUtils.extractThumbnail(decode(null, jpeg, width, height), width, height);
    }

    /**
     * Decodes the file at path, or else the data.
     */
    private static Bitmap decode(String path, byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // If either size is 0 or below, the image decodes at full size.
        if (width > 0 && height > 0) {
            // The first pass reads only the bounds into outWidth and outHeight.
            options.inJustDecodeBounds = true;
            decode(path, data, options);
            // Reset so the second pass returns pixels.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles while the halved image still covers both sides. For 4000x3000 and 1000x1000
            // this gives 2 (2000x1500); going to 4 would give 1000x750, which is too short.
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
        }
        return decode(path, data, options);
    }

    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
        // path wins when both are given; with a null path, data must be non-null.
        return path != null ? BitmapFactory.decodeFile(path, options)
                : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
