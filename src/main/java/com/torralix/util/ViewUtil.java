package com.torralix.util;

import android.os.SystemClock;

public class ViewUtil {

    /**
     * Clicks closer than this to the last accepted one are dropped.
     */
    private static final long INTERVAL = 500;

    /**
     * Starting INTERVAL back lets the first click pass even when elapsedRealtime is still near 0
     * after boot.
     */
    private static long lastClickTime = -INTERVAL;

    /**
     * @return false when called again within INTERVAL ms of the last call that returned true
     */
    public static synchronized boolean checkClickable() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < INTERVAL) {
            // A dropped click does not move lastClickTime, so steady tapping still gets one click
            // through every INTERVAL.
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
