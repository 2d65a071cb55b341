/*
 * Stand-in for the Google Maps add-on's MapController (com.google.android.maps), which is not
 * shipped: it keeps the zoom and centre it is given.
 */
package com.google.android.maps;

/**
 * Keeps the map's zoom level and centre.
 */
public class MapController {

    private int zoom;

    private GeoPoint center;

    public int setZoom(int zoom) {
        this.zoom = zoom;
        return zoom;
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }

}
