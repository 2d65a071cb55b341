/*
 * Keeps the map's markers in a list and serves them to the ItemizedOverlay base class, which reads
 * the count through size and each item through createItem.
 */
package by.eltafen.android.vktalk.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's marked points, each drawn with the given marker.
 */
public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private final List<OverlayItem> overlays = new ArrayList<OverlayItem>();

    public MapItemizedOverlay(Drawable defaultMarker, Context context) {
        // boundCenterBottom sets the marker's bounds so that the bottom centre of the drawable
        // sits on the item's point.
        super(boundCenterBottom(defaultMarker));
    }

    public void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
        // populate must follow every add so the base class rereads size and the items; without it
        // the new marker is not drawn.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return overlays.get(i);
    }

    @Override
    public int size() {
        return overlays.size();
    }

}
