/*
 * Stand-in for the Google Maps add-on's MapController (com.google.android.maps), which is not
 * shipped: the stand-in map draws nothing, so zoom and centre change nothing.
 */
package com.google.android.maps;

/**
 * Zooms and centres the map.
 */
public class MapController {

    public int setZoom(int zoom) {
        return zoom;
    }

    public void animateTo(GeoPoint point) {
    }

}
