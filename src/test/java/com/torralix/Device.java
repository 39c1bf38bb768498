package com.torralix;

import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a device gives the app when it runs: the media its player can play. */
public final class Device {

    /** res/raw/start is a 2 s video. */
    public static void addIntroVideo(Context context) {
        Uri intro = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.start);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, intro),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }
}
