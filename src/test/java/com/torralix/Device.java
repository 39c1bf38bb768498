package com.torralix;

import android.content.Context;
import android.net.Uri;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a device gives the app when it runs: the media its player can play. */
public final class Device {

    /** res/raw/start is a 2 s video. */
    public static void addIntroVideo(Context context) {
        // Must be the same URI the app hands to its player; ShadowMediaPlayer only plays data
        // sources registered here.
        Uri intro = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.start);
        // 2000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, intro),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Runs the main looper until done holds, for work that other threads post to it (xUtils'
     * callbacks, ffmpeg's, image loading); fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                // The pause gives other threads time to post their work before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
