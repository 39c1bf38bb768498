package com.torralix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class DeviceUtil {

    /**
     * @return whether the device has a front camera besides the back one, so the two can be
     * swapped
     */
    public static boolean checkCameraHardware(Context context) {
        // Only the front camera is checked; the back one is assumed, not tested.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * @return whether the screen is of the large size class or bigger
     */
    public static boolean isTabletDevice(Context context) {
        // screenLayout packs several fields, and the mask keeps the size class. LARGE and XLARGE
        // are the highest values, so >= covers both.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
