package com.torralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.torralix.Device;
import com.torralix.R;
import com.torralix.model.User;
import com.torralix.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.addIntroVideo(app);
    }

    /** Each way out leads to LoginActivity once, whatever comes after it. */
    private void assertLeavesOnce(java.util.function.Consumer<SplashActivity> wayOut) {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        wayOut.accept(splash);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getSerializableExtra("user"));
        assertTrue(splash.isFinishing());
        splash.findViewById(R.id.splash_skip_btn).performClick();
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void introPlaysToItsEndThenLogin() {
        assertLeavesOnce(splash -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertNull(shadowOf(app).getNextStartedActivity());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        });
    }

    @Test
    public void skipLeadsToLogin() {
        assertLeavesOnce(splash -> splash.findViewById(R.id.splash_skip_btn).performClick());
    }

    @Test
    public void backLeadsToLogin() {
        assertLeavesOnce(splash -> splash.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void storedUserSkipsTheIntro() {
        User user = new User();
        user.setWeddingID("W1");
        user.setName("Ann");
        user.setEmail("ann@example.com");
        new UserService(app).saveUserInfo(user, app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertNull(splash.findViewById(R.id.splash_video_view));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("W1", ((User) next.getSerializableExtra("user")).getWeddingID());
    }
}
