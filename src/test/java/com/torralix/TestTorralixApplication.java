package com.torralix;

import android.os.Build;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Robolectric host glue, used in place of TorralixApplication by its name. The simulated device
 * reports an ARM ABI, for which FFmpegAndroid loads an ARM JNI helper that cannot load here: an ABI
 * the library does not support makes loadBinary throw FFmpegNotSupportedException, which the app
 * catches. Debian's ffmpeg is then put where the library installs its binary. FFmpeg.getInstance
 * clears the application's flags (FLAG_INSTALLED among them), so they are restored.
 */
public class TestTorralixApplication extends TorralixApplication {

    @Override
    public void onCreate() {
        // Must be set before super.onCreate, where the ABI is read.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        int flags = getApplicationInfo().flags;
        super.onCreate();
        getApplicationInfo().flags = flags;
        // Any file or link left there is removed first, as createSymbolicLink fails on an existing
        // path.
        File binary = new File(getFilesDir(), "ffmpeg");
        try {
            Files.deleteIfExists(binary.toPath());
            Files.createSymbolicLink(binary.toPath(), Paths.get("/usr/bin/ffmpeg"));
        } catch (Exception e) {
            // Startup stops here rather than going on without ffmpeg.
            throw new IllegalStateException(e);
        }
    }
}
