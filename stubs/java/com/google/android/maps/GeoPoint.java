/*
 * Stand-in for the Google Maps add-on's GeoPoint (com.google.android.maps), which is not shipped.
 */
package com.google.android.maps;

/**
 * A point in microdegrees; the stand-in draws nothing, so it keeps none of them.
 */
public class GeoPoint {

    public GeoPoint(int latitudeE6, int longitudeE6) {
    }

}
