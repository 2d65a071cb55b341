/*
 * Stand-in for the Google Maps add-on's OverlayItem (com.google.android.maps), which is not
 * shipped.
 */
package com.google.android.maps;

/**
 * A marked point with a title and a snippet; the stand-in draws nothing, so it keeps none of them.
 */
public class OverlayItem {

    public OverlayItem(GeoPoint point, String title, String snippet) {
    }

}
