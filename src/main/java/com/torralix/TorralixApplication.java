/*
 * Sets up libraries once per process in onCreate, before any activity is created: the image loader
 * with shared display defaults, x.Ext, and the FFmpeg binary. Code that uses the ImageLoader
 * singleton depends on the init call at the end of initImageLoader having run. FFmpeg loading
 * reports only an unsupported device, through the log.
 */
package com.torralix;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import org.xutils.x;

public class TorralixApplication extends Application {

    private static final String TAG = "TorralixApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // init image loader
        initImageLoader();
        // init xutils3
        x.Ext.init(this);
        // init ffmpeg
        initFfmpeg();
    }

    /**
     * init imageloader
     */
    private void initImageLoader() {
        // display image options
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal threads
        // such as the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps only one decoded size per image URI in the memory cache rather than one per target
        // size.
        config.denyCacheImageMultipleSizesInMemory();
        // The options built above become the defaults for every display call without its own
        // options: memory and disk caching, exact scaling, view reset before loading, and RGB_565
        // decoding at 2 bytes per pixel with no alpha.
        config.defaultDisplayImageOptions(options);
        // Disk cache files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO starts the most recently requested image first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // Allows up to 12 images to load concurrently.
        config.threadPoolSize(12);
        // Enables the library's verbose logging for every load.
        config.writeDebugLogs();
        // init image loader application
        ImageLoader.getInstance().init(config.build());
    }

    private void initFfmpeg() {
        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        try {
            // All four callbacks are empty, so the load's success or failure is not acted on; only
            // the unsupported-device exception below is logged.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Log.e(TAG, "NOT SUPPORT FFMPEG");
        }
    }
}
