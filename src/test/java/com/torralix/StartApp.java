/*
 * Points the app at the backend and registers the intro video, then walks the chain of activities
 * started from the launch intent until one starts nothing more. That last activity's decor view is
 * drawn into a bitmap and written as a PNG.
 */
package com.torralix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torralix.backend.WeddingBackend;
import com.torralix.constant.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as a launcher would, follows each activity it starts, and
 * prints and photographs the first screen that waits for the user (README: "Start the app"). The
 * app talks to the wedding backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before any activity runs, so every request the app builds goes to WeddingBackend's
        // address.
        Global.baseUrl = WeddingBackend.shared().url();
        Application app = RuntimeEnvironment.getApplication();
        Device.addIntroVideo(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            // Five seconds of main-looper time leaves room for the 2 s intro video that Device
            // registers and for the activity to start its successor.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // Null once the activity started nothing, which ends the loop with activity holding
            // the waiting screen.
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Waiting for the user: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored; the path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
