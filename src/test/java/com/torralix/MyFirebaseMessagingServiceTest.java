/*
 * Drives MyFirebaseMessagingService directly under Robolectric and reads back what it posts to the
 * NotificationManager. The first test checks that the manifest routes the messaging event to this
 * service, and that a plain message becomes a notification on "channelId" whose tap opens
 * SplashActivity. The second checks that a message prefixed with a wedding id and "|#|" is posted
 * only when the stored user belongs to that wedding.
 */
package com.torralix;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.torralix.activity.SplashActivity;
import com.torralix.model.User;
import com.torralix.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Returns every notification posted so far in the test, not just the new one; null sends a
     * payload with only a "title" key and no "message".
     */
    private List<Notification> receive(String message) {
        service.onMessageReceived(new RemoteMessage(
                message == null ? singletonMap("title", "Cake") : singletonMap("message", message)));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void messagePostsNotificationOpeningSplash() {
        // Resolving this intent proves the manifest registers the service for Firebase message
        // events.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        Notification notification = receive("Dinner at eight").get(0);
        assertEquals("Dinner at eight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channelId", notification.getChannelId());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void weddingMessageReachesOnlyThatWedding() {
        // With no stored user, even a message addressed to a wedding posts nothing.
        assertTrue(receive("W1|#|Cake").isEmpty());
        User user = new User();
        user.setWeddingID("W1");
        user.setName("Ann");
        user.setEmail("ann@example.com");
        new UserService(app).saveUserInfo(user, app);
        assertTrue(receive("W2|#|Cake").isEmpty());
        assertTrue(receive(null).isEmpty());
        // Each earlier call posted nothing, so the list holds just this one, titled with the text
        // after the separator.
        assertEquals("Cake", receive("W1|#|Cake").get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
