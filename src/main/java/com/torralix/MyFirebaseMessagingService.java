/*
 * Turns incoming Firebase data messages into system notifications that open SplashActivity. A
 * payload's "message" value is either shown whole or, when it carries a wedding ID prefix, shown
 * only if the stored user's wedding ID matches; a payload without that value is dropped. Token
 * refreshes are only passed to the superclass here, and MainActivity fetches and uploads the token
 * itself.
 */
package com.torralix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torralix.activity.SplashActivity;
import com.torralix.model.User;
import com.torralix.service.UserService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Regex for the literal separator |#|, with each pipe escaped because split takes a regular
     * expression.
     */
    private static final String SEPARATE = "\\|#\\|";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        if (message == null) {
            return;
        }
        // For "W1|#|Hello" this yields ["W1", "Hello"]; text without the separator yields one
        // element, and split drops trailing empty strings, so "W1|#|" also yields just ["W1"].
        String[] strs = message.split(SEPARATE);
        // Any count other than two, such as one or three parts, posts the raw message, separators
        // included.
        if (strs == null || strs.length != 2) {
            sendNotification(message);
        } else {
            // A targeted message needs a stored user with a wedding ID; otherwise it is discarded
            // without a notification.
            User user = new UserService(this).getUserInfo();
            if (user == null || TextUtils.isEmpty(user.getWeddingID())) {
                return;
            }
            // Only the text after the separator is shown, and only when the prefix equals the
            // stored wedding ID exactly.
            if (user.getWeddingID().equals(strs[0])) {
                sendNotification(strs[1]);
            }
        }
    }

    /**
     * 显示通知栏
     *
     * @param message
     */
    private void sendNotification(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // Tapping opens SplashActivity and auto-cancel removes the notification; the message
        // becomes the title, and no body text is set.
        Notification notification = new NotificationCompat.Builder(this, "channelId")
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        // From Android O a notification needs a registered channel; the id created here matches
        // the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("channelId", "channelName", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The id comes from the clock, so notifications posted in different milliseconds get
        // separate ids and do not replace each other.
        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, notification);
    }
}
