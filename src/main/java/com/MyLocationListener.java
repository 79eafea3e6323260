/*
 * Turns the first location fix into a list of nearby records on a map. On a fix, location updates
 * are removed, network access is checked, and the coordinates are reverse-geocoded on a background
 * thread. The resulting city, state and postal code go to the user's server in a get_location
 * query. The label and address pairs in the reply are passed to a new MapListener, which starts
 * the fragment's map and places the markers. With no network, an alert is shown instead.
 */
package com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLocationListener implements LocationListener {
    public JoforceModule joforceModule;
    private NearLocationFragment nearLocationFragment;

    MyLocationListener(NearLocationFragment nearLocationFragment) {
        this.nearLocationFragment = nearLocationFragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            try {
                // Updates are removed first, so only this one fix is handled even if more arrive.
                nearLocationFragment.locationManager.removeUpdates(this);
                ConnectivityManager connectivityManager = (ConnectivityManager) nearLocationFragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null result means no active network. The user is then told to check the
                // connection, and no lookup is made.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // The lookup waits on the network, so it runs on a thread of its own.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            convertToAddress(location.getLatitude(), location.getLongitude());
                        }
                    }).start();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(nearLocationFragment.getActivity());
                    builder.setMessage("Please check your internet connection");
                    // The button only closes the alert; there is nothing more to do.
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void convertToAddress(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(nearLocationFragment.getContext(), Locale.getDefault());
        List<Address> addresses;

        try {

            // Asks for at most one address for the coordinates.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            // An empty result makes get(0) throw. The exception is caught below, so no query is
            // sent and the loader is left as it is.
            String address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String postalCode = addresses.get(0).getPostalCode();
            String knownName = addresses.get(0).getFeatureName();
            Log.d("Address", address + city + state + country + postalCode + knownName);
            // Only the city, state and postal code are sent to the server. The remaining fields
            // are just logged.
            getLocations(city, state, postalCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getLocations(String city, String state, String postalCode) {
        try {
            Log.d("vibe pro", "My city " + city);
            Log.d("vibe pro", "My state " + state);
            Log.d("vibe pro", "My postal code " + nearLocationFragment.moduleName);
            // Missing parts become empty strings rather than the text null inside the query.
            if (city == null) city = "";
            if (state == null) state = "";
            if (postalCode == null) postalCode = "";
            // Sends the module, postal code, city and state with next_offset 0, asking for the
            // first page of label and address pairs. The same module name is also sent as a URL
            // parameter.
            URL url = new URL(nearLocationFragment.mListener.getUserURL() + ModelsKt.getApiUrl() + "&query={ get_location(module:\"" + nearLocationFragment.moduleName + "\" code:\"" + postalCode + "\" city:\"" + city + "\" state:\"" + state + "\" next_offset: 0  ) { data {label address} } }&module=" + nearLocationFragment.moduleName + "&action=get_location");
            System.out.println("url map:" + url);
            new NetworkConnection.Builder(url,
                    new NetworkConnection.Listener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                System.out.println("json result:" + response);
                                // Keyed by label, so records that share a label collapse to the
                                // last one in the reply.
                                HashMap<String, String> map = new HashMap<>();
                                JSONArray jsonArray = response.getJSONObject("data").getJSONObject("get_location").getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    map.put(jsonArray.getJSONObject(i).getString("label"), jsonArray.getJSONObject(i).getString("address"));
                                }
                                // The MapListener constructor starts the map itself, so no
                                // reference to it needs to be kept.
                                new MapListener(nearLocationFragment, map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // A failure hides the fragment's loader and says so.
                        @Override
                        public void onFailed(String cause, ConnectionErrorCode errorCode) {
                            try {
                                // Hides the loader and shows a short toast with the
                                // something-went-wrong message.
                                nearLocationFragment.loader.setVisibility(View.GONE);
                                Toast.makeText(nearLocationFragment.getContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, nearLocationFragment.getContext())
                    .addBodyParam("token", nearLocationFragment.mListener.getUserToken()).setMethod("POST").build().Connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
