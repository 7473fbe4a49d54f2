package com.raldebex.marseille.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Locks and unlocks the screen orientation of an activity.
 */
public class OrientationUtils {

    /* Keeps the activity in landscape, either way round following the sensor */
    public static void lockOrientationLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /* Lets the system choose the orientation again */
    public static void unlockOrientation(Activity activity) {
        // Does not restore the orientation requested before locking; the activity follows the
        // system default again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
