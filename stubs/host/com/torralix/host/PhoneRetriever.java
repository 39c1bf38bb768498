package com.torralix.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the phone's MediaMetadataRetriever frames, on Robolectric's shadow, which knows
 * only frames it is given: the frame of the video file at a time, decoded with Debian's ffmpeg;
 * null when there is none.
 */
@Implements(MediaMetadataRetriever.class)
public class PhoneRetriever extends ShadowMediaMetadataRetriever {

    private String path;

    @Implementation
    protected void setDataSource(String path) {
        if (!new File(path).isFile()) {
            throw new IllegalArgumentException("no file " + path);
        }
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            File frame = File.createTempFile("frame", ".png");
            try {
                // The option is ignored here, unlike MediaMetadataRetriever, where it picks a sync
                // or the closest frame.
                PhoneRecorder.ffmpeg("-ss", Math.max(timeUs, 0) + "us", "-i", path,
                        "-frames:v", "1", frame.getPath());
                return BitmapFactory.decodeFile(frame.getPath());
            } finally {
                frame.delete();
            }
        } catch (IOException | IllegalStateException e) {
            return null;
        }
    }
}
