/*
 * Coordinates are stored as one "lat lon" string and split back for the map preview and for
 * geocoding. getAddress(adapter, context) always returns something printable at once and, when
 * nothing better is stored, starts a single background geocoder lookup that saves the address into
 * the JSON and then asks the adapter, on the main thread, to redraw.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.BaseAdapter;

import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * A place in a message: {"type":"point","coordinates":"lat lon","place":{"title":..}}. Client-side
 * key: address (the geocoder's answer).
 */
public class Geo extends BaseModel {

    public static final Parcelable.Creator<Geo> CREATOR = new BaseModel.Creator<Geo>() {
        @Override
        public Geo create(JSONObject json) {
            return new Geo(json);
        }

        @Override
        public String getTableName() {
            return "Geo";
        }
    };

    /**
     * Set by the first lookup and never cleared, so each instance asks the geocoder at most once,
     * even after a failure.
     */
    private boolean resolving;

    public Geo() {
    }

    public Geo(JSONObject jo) {
        super(jo);
    }

    public void setType(String type) {
        put("type", type);
    }

    public void setCoordinates(double latitude, double longitude) {
        // e.g. setCoordinates(53.9, 27.5) stores "53.9 27.5", the form getCoordinates splits.
        put("coordinates", latitude + " " + longitude);
    }

    /** {latitude, longitude}. */
    public String[] getCoordinates() {
        String coordinates = getString("coordinates");
        // Missing coordinates read as {"0", "0"}; extra spaces between the parts are absorbed by
        // the \s+ split.
        return coordinates == null ? new String[]{"0", "0"} : coordinates.trim().split("\\s+");
    }

    /** A map image of the point. */
    public String getPreview() {
        String point = getCoordinates()[0] + "," + getCoordinates()[1];
        return "http://maps.googleapis.com/maps/api/staticmap?zoom=15&size=240x140&sensor=false&center=" + point
                + "&markers=" + point;
    }

    public String getAddress() {
        return getString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    /**
     * The address, else the place's title, else the coordinates while the geocoder looks the
     * address up on a worker thread; once found it is kept and the adapter refreshed.
     */
    public String getAddress(final BaseAdapter adapter, final Context context) {
        String address = getAddress();
        JSONObject place = jo.optJSONObject("place");
        // A stored address wins over the place's title, and a JSON null title is skipped.
        if (address == null && place != null && !place.isNull("title")) {
            address = place.optString("title");
        }
        if (address != null) {
            return address;
        }
        final String[] coordinates = getCoordinates();
        if (!resolving) {
            resolving = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A blocking network lookup, hence the worker thread; an unparsable
                        // coordinate throws NumberFormatException, caught below like any geocoder
                        // failure.
                        List<Address> found = new Geocoder(context).getFromLocation(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]), 1);
                        if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                            setAddress(found.get(0).getAddressLine(0));
                            // The adapter must be notified from the main thread, so the refresh is
                            // posted there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.d("Geo", "no address: " + e);
                    }
                }
            }).start();
        }
        // Returned while the lookup runs, e.g. "53.9, 27.5".
        return coordinates[0] + ", " + coordinates[1];
    }
}
