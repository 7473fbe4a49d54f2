package com.raldebex.marseille.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: no page view is sent anywhere,
 * each one is only written to the log.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    /** The single instance **/
    private static AnalyticsUtils instance;

    private AnalyticsUtils() {}

    /**
     * Synchronized so threads racing on the first call still get the same single instance.
     */
    public static synchronized AnalyticsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsUtils();
        }
        return instance;
    }

    /* Logs the page view */
    public void trackPageView(String pagePath) {
        Log.i(TAG, "Page view: " + pagePath);
    }
}
