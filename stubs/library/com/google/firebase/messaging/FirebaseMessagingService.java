// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
// a push service not rebuilt here): whoever delivers a push calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Called with a new registration token; by default nothing keeps it.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called for each push message delivered to the app.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    /**
     * Messages are handed over by calling {@link #onMessageReceived}, so the service offers no
     * binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
