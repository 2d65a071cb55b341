/*
 * Stand-in for the Flurry analytics client (com.flurry.android.FlurryAgent), a service that is
 * not rebuilt: it only logs its calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Analytics that send nothing.
 */
public class FlurryAgent {

    private static final String TAG = "Flurry";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }

}
