package com.torralix.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the phone's MediaRecorder, on Robolectric's ShadowMediaRecorder, which writes
 * nothing: it records MPEG-4 with H.264 and AAC, and stop writes what it recorded from start on the
 * device's clock, at the video size set, to the output file: a test pattern and a tone, made with
 * Debian's ffmpeg. As on a phone, stop fails when no frame came in yet (10 frames a second).
 */
@Implements(MediaRecorder.class)
public class PhoneRecorder extends ShadowMediaRecorder {

    private long started;

    @Implementation
    protected void prepare() {
        // Only this format and these encoders prepare here, unlike MediaRecorder, which also
        // prepares others such as 3GPP with AMR.
        if (getOutputFormat() != MediaRecorder.OutputFormat.MPEG_4
                || getVideoEncoder() != MediaRecorder.VideoEncoder.H264
                || getAudioEncoder() != MediaRecorder.AudioEncoder.AAC) {
            throw new IllegalStateException("this phone records MPEG-4, H.264 and AAC only");
        }
        super.prepare();
    }

    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("not recording");
        }
        if (SystemClock.uptimeMillis() - started < 100) {
            throw new RuntimeException("stop failed: no frame recorded yet");
        }
        super.stop();
        video(new File(getOutputPath()), getVideoWidth(), getVideoHeight(), SystemClock.uptimeMillis() - started);
    }

    /** Writes an MPEG-4 video (H.264, AAC) of that size and length. */
    public static void video(File out, int width, int height, long millis) {
        String seconds = String.valueOf(millis / 1000.0);
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=" + width + "x" + height + ":r=10:d=" + seconds,
                "-f", "lavfi", "-i", "sine=d=" + seconds, "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", "-f", "mp4", out.getPath());
    }

    /** Runs Debian's ffmpeg, overwriting its output; fails unless it succeeds. */
    static void ffmpeg(String... args) {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-v";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed: " + String.join(" ", command));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
