/*
 * Stand-in for the BugSense crash reporting client (com.bugsense.trace.BugSenseHandler), a
 * service that is not rebuilt: it only logs its calls.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Crash reporting that reports nothing.
 */
public class BugSenseHandler {

    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void setLocalizedNotification(String title, String subtitle, String description) {
        Log.d(TAG, "notification " + title);
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "session closed");
    }

}
