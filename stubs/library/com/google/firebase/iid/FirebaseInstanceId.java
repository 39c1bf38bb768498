// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id, a push service
// not rebuilt here): the token is a random id made once per install and kept in the app's private
// preferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static final String PREFS = "firebase_instance_id";

    private static final String KEY_TOKEN = "token";

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return a completed task with this install's token; it fails when no application is running
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        Application app;
        try {
            // The running application, as the real library finds it through its own provider.
            app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            app = null;
        }
        if (app == null) {
            return new Task<InstanceIdResult>(null);
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return new Task<InstanceIdResult>(new InstanceIdResult(token));
    }
}
