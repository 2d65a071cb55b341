/*
 * Stand-in for the Google Maps add-on's MapView (com.google.android.maps), which is not shipped:
 * it holds its overlays and controller and draws a plain background, no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view without a map: it keeps what it is given.
 */
public class MapView extends View {

    private final List<Overlay> overlays = new ArrayList<Overlay>();

    private final MapController controller = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
    }

}
