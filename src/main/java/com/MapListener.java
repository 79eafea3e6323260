/*
 * Places a marker on a map for each entry of a label-to-address map, then swaps the fragment's
 * loader for the map. Building a MapListener is what starts it: the constructor starts the
 * fragment's static MapView and requests the map, which arrives in onMapReady. Every address is
 * geocoded in turn on a background thread. Each hit is posted to the main thread as a marker
 * titled with its label and a camera move. A final post hides the loader and shows the map.
 */
package com;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapListener implements OnMapReadyCallback {
    private NearLocationFragment nearLocationFragment;
    /**
     * Maps each marker title to the address text that gets geocoded. The constructor replaces the
     * empty default with the caller's map.
     */
    private HashMap<String, String> addressMap = new HashMap<>();

    MapListener(NearLocationFragment nearLocationFragment, HashMap<String, String> addressMap) {
        this.nearLocationFragment = nearLocationFragment;
        this.addressMap = addressMap;
        // The MapView is static on NearLocationFragment, so this listener reaches it through the
        // class, not through the instance it was given. When it is null, only a log line is
        // written: no map is requested and the loader is left as it is.
        if (NearLocationFragment.mapView != null) {

            NearLocationFragment.mapView.onCreate(null);
            NearLocationFragment.mapView.onResume();
            NearLocationFragment.mapView.getMapAsync(this);
        } else {
            Log.d("mapview", "null");
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // The context comes from the fragment, so this call depends on the fragment still
            // being attached when the map arrives.
            MapsInitializer.initialize(nearLocationFragment.getContext());
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            Geocoder geocoder = new Geocoder(nearLocationFragment.getContext(), Locale.getDefault());
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The lookups wait on the network, so they run on a thread of their own; the markers,
            // the camera and the loader are changed back on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An entry that fails to geocode, or whose lookup throws, is skipped and
                        // the others are still placed. HashMap iteration order is unspecified, so
                        // the marker the camera settles on is not fixed.
                        for (Map.Entry<String, String> entry : addressMap.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            List<Address> LocationsList = null;
                            try {
                                // At most one match is requested per address, and only the first
                                // one is used.
                                LocationsList = geocoder.getFromLocationName(value, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (LocationsList != null && LocationsList.size() > 0) {
                                Address location = LocationsList.get(0);
                                location.getLatitude();
                                location.getLongitude();
                                LatLng place = new LatLng(location.getLatitude(), location.getLongitude());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The marker is titled with the map key, not the address
                                        // that was geocoded.
                                        googleMap.addMarker(new MarkerOptions().position(place).title(key));
                                        // Each hit moves the camera, so the view ends on the last
                                        // address that geocoded. Zoom 10 is wider than the
                                        // single-address screen's 15, which helps several markers
                                        // fit.
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 10));
                                    }
                                });
                            }
                        }
                        // Posted after every marker, so the map shows with all of them placed.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                nearLocationFragment.loader.setVisibility(View.GONE);
                                NearLocationFragment.mapView.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        // An exception here, or in the outer setup below, is only printed. The
                        // loader post is then never made, so the loader stays visible.
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
