/*
 * Shows one address on a map. The address comes from the fragment's arguments and is geocoded off
 * the main thread. The first match gets a marker and a zoomed camera; when there is no match, or
 * the lookup throws, the map is hidden and a message label is shown instead. The MapView is
 * started by hand in onViewCreated, and from then on the fragment's own onResume, onPause and
 * onDestroyView are passed on to it. onMapReady runs once getMapAsync hands over the map.
 */
package com;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

public class LocationFragment extends Fragment implements OnMapReadyCallback {
    /**
     * This instance's map view; its lifecycle follows the fragment's from onViewCreated on.
     */
    public MapView mapView;
    View view;
    GoogleMap mgoogleMap;
    TextView invalidLocation;
    /**
     * Stays empty unless the arguments carry a non-null "Address" string. It is both the text sent
     * to the geocoder and the marker title.
     */
    String address = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            view = inflater.inflate(R.layout.fragment_location, container, false);
            Bundle b = getArguments();
            // getArguments returns null when no bundle was set. The exception that follows is
            // caught below, the inflated view is still returned, and address keeps its empty
            // default.
            if (b.getString("Address") != null) {
                address = b.getString("Address");
            }
            invalidLocation = view.findViewById(R.id.invalidLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            mapView = view.findViewById(R.id.map);
            if (mapView != null) {
                // A MapView must be told about lifecycle events by hand. onCreate and onResume
                // come before getMapAsync so the map can load and then call back into onMapReady
                // on this fragment.
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            MapsInitializer.initialize(getContext());
            // Kept in a field because the posted runnable below adds the marker and moves the
            // camera through it.
            mgoogleMap = googleMap;
            mgoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The lookup waits on the network, so it runs on a thread of its own; the map and the
            // text are changed back on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for at most one match, so the list holds zero or one address.
                        List<Address> LocationsList = geocoder.getFromLocationName(address, 1);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LocationsList != null && LocationsList.size() > 0) {
                                    Address location = LocationsList.get(0);
                                    location.getLatitude();
                                    location.getLongitude();
                                    LatLng place = new LatLng(location.getLatitude(), location.getLongitude());
                                    mgoogleMap.addMarker(new MarkerOptions().position(place).title(address));
                                    // Centres on the match at zoom level 15, close enough to see
                                    // streets.
                                    mgoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));

                                } else {
                                    // With no match, the label is shown with whatever text the
                                    // layout gives it; only the failure paths below replace that
                                    // text.
                                    mapView.setVisibility(View.GONE);
                                    invalidLocation.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A lookup that throws is reported on the main thread, because the views
                        // may only be touched there.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mapView.setVisibility(View.GONE);
                                invalidLocation.setText("Network Failed");
                                invalidLocation.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
            // onMapReady is delivered on the main thread, so a failure while setting up is shown
            // here directly.
            mapView.setVisibility(View.GONE);
            invalidLocation.setText("Network Failed");
            invalidLocation.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            // The pause is passed on before super.onPause, the reverse of onResume, where super
            // comes first.
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // The map view belongs to the fragment's view, so it is destroyed when the view is,
            // not when the fragment is.
            mapView.onDestroy();
        }
        super.onDestroyView();
    }
}
