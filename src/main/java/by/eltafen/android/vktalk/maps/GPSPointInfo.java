package by.eltafen.android.vktalk.maps;

import android.location.Address;
import android.location.Location;

/**
 * A located point and its address (null when the geocoder gave none).
 */
public class GPSPointInfo {

    private final Location location;

    private final Address address;

    public GPSPointInfo(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    public Location getLocation() {
        return location;
    }

    public Address getAddress() {
        return address;
    }

}
