/*
 * Stand-in for the Google Maps add-on's MapActivity (com.google.android.maps), which is not
 * shipped: a plain Activity, no map service behind it.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();

}
