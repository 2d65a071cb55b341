package by.eltafen.android.vktalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vktalk.maps.GPSPointInfo;
import by.eltafen.android.vktalk.maps.MapItemizedOverlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity {
    
    private LocationManager mLocationManager;
    private MapView mMapView; 
    private List<Overlay> mMapOverlays;

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int TEN_SECONDS = 10000;
    private static final int TEN_METERS = 10;
    private Handler mHandler;

    private MapItemizedOverlay mItemizedOverlay;

    private static final int UPDATE_ADDRESS = 1;
    private static final int UPDATE_ERROR = 2;
    private GPSPointInfo myPoint;
    
    private Geo geo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        setContentView(R.layout.map);
        if (getIntent() != null) {
            geo = getIntent().getParcelableExtra("geo");
            if (geo != null) {
                ((TextView)findViewById(R.id.abTitle)).setText(R.string.location);
                findViewById(R.id.panel).setVisibility(View.GONE);
            }
        }
        mLocationManager = (LocationManager)getApplicationContext().
        			getSystemService(CoreApplication.LOCATION_SERVICE);

        mMapView = (MapView)findViewById(R.id.mapa);
        mMapOverlays = mMapView.getOverlays();        
        Drawable icon = getResources().getDrawable(geo == null ? R.drawable.ic_map_point_i : R.drawable.ic_map_pointer);

        mItemizedOverlay = new MapItemizedOverlay(icon, this);
        mHandler = new Handler() {        
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_ADDRESS:                    
                        myPoint = (GPSPointInfo) msg.obj;
                        String title = getString(R.string.not_available);
                        String description = getString(R.string.not_available);
                        if (myPoint.getAddress() != null) {
                            title = myPoint.getAddress().getCountryName();
                            description = myPoint.getAddress().getLocality() + ", " + myPoint.getAddress().getAddressLine(0);
                        }            

                        Double locationX =  myPoint.getLocation().getLongitude()*1E6;
                        Double locationY = myPoint.getLocation().getLatitude()*1E6;
                        GeoPoint point = new GeoPoint(locationY.intValue(),
                                locationX.intValue());
                        OverlayItem overlayitem = new OverlayItem(point, title, description);
                        // One marker: the newest point replaces the one shown before.
                        mItemizedOverlay = new MapItemizedOverlay(icon, MapsActivity.this);
                        mItemizedOverlay.addOverlay(overlayitem);
                        mMapOverlays.clear();
                        mMapOverlays.add(mItemizedOverlay);
                        MapController mc = mMapView.getController();
                        mc.setZoom(17);
                        mc.animateTo(point);                                 
                        break;
                    case UPDATE_ERROR:
                        Toast.makeText(MapsActivity.this, getString(R.string.no_place), Toast.LENGTH_SHORT).show();
                }                    
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();        
        setup();      
    }

    @Override
    protected void onStart() {
        super.onStart();        
        LocationManager manager = (LocationManager)getApplicationContext().
        							getSystemService(CoreApplication.LOCATION_SERVICE);
        boolean gpsIsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkIsEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsIsEnabled || !networkIsEnabled) {
            Dialog dialog = createDialog(gpsIsEnabled, networkIsEnabled);
            dialog.show();
        } 
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    	mLocationManager.removeUpdates(listener);
    }

    private void setup() {
    	mLocationManager.removeUpdates(listener);
        Location gpsLocation = requestUpdatesFromProvider(
                LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        Location networkLocation = requestUpdatesFromProvider(
                LocationManager.NETWORK_PROVIDER, R.string.not_support_network);

        if (gpsLocation != null && networkLocation != null) {
            updateUILocation(getBetterLocation(gpsLocation, networkLocation));
        } else if (gpsLocation != null) {
            updateUILocation(gpsLocation);
        } else if (networkLocation != null) {
            updateUILocation(networkLocation);
        } else if (geo != null) {
            // A passed point needs no fix of the device's own.
            updateUILocation(new Location("app"));
        }
    }

    private Location requestUpdatesFromProvider(final String provider,
                                                final int errorResId) {
        Location location = null;        
        if (mLocationManager.isProviderEnabled(provider)) {
        	mLocationManager.requestLocationUpdates(provider, TEN_SECONDS, TEN_METERS, listener);
        	location = mLocationManager.getLastKnownLocation(provider);
        } 
        return location;
    }

    private void doReverseGeocoding(Location location) {
        (new ReverseGeocodingTask(this)).execute(new Location[] {location});
    }

    private void updateUILocation(Location location) {
        doReverseGeocoding(location);
    }

    protected Location getBetterLocation(Location newLocation,
                                         Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return newLocation;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location,
        // use the new location
        if (isSignificantlyNewer) {
            return newLocation;
            // If the new location is more than two minutes older, it must be
            // worse
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation
                                                                .getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentBestLocation.getProvider());

        // Determine the location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate) {
            return newLocation;
        } else if (isNewer && !isLessAccurate) {
            return newLocation;
        } else if (isNewer && !isSignificantlyLessAccurate
                && isFromSameProvider) {
            return newLocation;
        }
        return currentBestLocation;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private final LocationListener listener = new LocationListener() {
    	@Override
        public void onLocationChanged(Location location) {
    	    updateUILocation(location);
        }
    	@Override
    	public void onProviderDisabled(String provider) {}    	
        @Override
        public void onProviderEnabled(String provider) {} 			
        @Override
        public void onStatusChanged(String provider, int status,
    			Bundle extras) {}
    };

    private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
        Context mContext;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;      
        }

        @Override
        protected Void doInBackground(Location... params) {
            Geocoder geoCoder = new Geocoder(
                    mContext, Locale.getDefault());
            Location loc = params[0]; 
            List<Address> addresses = null;
            try {
                Double longitude;
                Double latitude;
                longitude = loc.getLongitude();
                latitude = loc.getLatitude();
                
                if (geo != null) {
                	String[] coordinates = geo.getCoordinates();
                	longitude = Double.valueOf(coordinates[1]);
                	latitude = Double.valueOf(coordinates[0]);
                	loc = new Location("app");
                	loc.setLatitude(latitude);
                	loc.setLongitude(longitude);
                }

                addresses = geoCoder.getFromLocation(
                        latitude, 
                        longitude, 
                        1);
            } catch (IOException e) {
                e.printStackTrace();     
                Message.obtain(mHandler, UPDATE_ERROR, e.toString()).sendToTarget() ;
            }
            Address address = null;
            if (addresses != null && addresses.size() > 0) {
            	address = addresses.get(0); 
            } 
            GPSPointInfo myPoint = new GPSPointInfo(loc, address);
            Message.obtain(mHandler, UPDATE_ADDRESS, myPoint).sendToTarget();
            return null;
        }
    } 
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    public Dialog createDialog(boolean gpsIsEnabled, boolean networkIsEnabled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_gps);
        String message = "";
        if (!gpsIsEnabled && !networkIsEnabled) {
            message = getString(R.string.enable_gps_dialog);
        } else if (!gpsIsEnabled && networkIsEnabled) {
            message = getString(R.string.not_support_gps);
        } else if (gpsIsEnabled && !networkIsEnabled) {
            message = getString(R.string.not_support_network);
        }            
        builder.setMessage(message);
        builder.setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enableLocationSettings();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!gpsIsEnabled && !networkIsEnabled) {
                    MapsActivity.this.finish();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
    
    public void onAddGeoClick(View view) {
    	if (myPoint != null) {
    		Geo geo = new Geo();
    		geo.setType("point");
    		geo.setCoordinates(myPoint.getLocation().getLatitude(), myPoint.getLocation().getLongitude());
    		Intent intent = new Intent();
    		intent.putExtra("geo", geo);
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    }
    
    public void onAbBackClick(View view) {
    	finish();
    }
    
    @Override
    protected void onPause() {
    	overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
    	super.onPause();
    }

}
