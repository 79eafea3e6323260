package com;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;

/**
 * Shows the records of the module named in the "ModuleName" argument that lie near the device. The
 * loader stays until MyLocationListener, on the first location fix, has fetched them and
 * MapListener has put them on the map.
 */
public class NearLocationFragment extends Fragment {
    /**
     * Static, so MapListener reaches the map view of the fragment shown last.
     */
    public static MapView mapView;
    View loader;
    LocationManager locationManager;
    String moduleName;
    NearLocationFragmentInteractionListener mListener;

    public NearLocationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_near_location, container, false);
        try {
            moduleName = getArguments().getString("ModuleName");
            mapView = view.findViewById(R.id.map);
            loader = view.findViewById(R.id.loader);
            loader.setVisibility(View.VISIBLE);
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new MyLocationListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (NearLocationFragmentInteractionListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The host supplies the server URL and token MyLocationListener sends its request with.
     */
    interface NearLocationFragmentInteractionListener extends FragmentInteractionListener {
    }
}
