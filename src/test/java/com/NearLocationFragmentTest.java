/*
 * Tests the near-me map for Contacts by swapping the platform Geocoder for a shadow that answers
 * from a fixed list of places. Reverse lookups are sorted by distance and forward lookups match
 * the whole address line. nearMe resets that shared static state and grants location permission,
 * then opens near me and feeds a GPS fix once the loader exists. It waits for the loader to hide
 * before markers are read off the map. One test checks that both records become markers placed at
 * their geocoded latitudes, with no lookup on the main thread; the other makes one address throw
 * and checks only the other remains.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Near me, started by its own entry behind the pro alert. */
@Config(shadows = NearLocationFragmentTest.Gazetteer.class)
public class NearLocationFragmentTest extends StubServerTest {

    /**
     * Geocoder answers from a few known places: Robolectric's ShadowGeocoder keeps its answers per
     * instance (the app makes its own) and has no answer for getFromLocationName.
     */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /**
         * Static and shared by every Geocoder instance the app creates; nearMe clears and refills
         * it before each test.
         */
        static final List<Address> PLACES = new ArrayList<>();
        /** An address whose lookup fails, as it does with no network. */
        static String unreachable;
        /** Set when a lookup runs on the main thread, where its wait would freeze the screen. */
        static boolean askedOnMainThread;

        /**
         * Builds an address whose first line is the full string that getFromLocationName matches
         * against, so a record must carry exactly that text to be found.
         */
        static void place(String street, String zip, double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, street + ", Springfield, IL " + zip + ", USA");
            address.setLocality("Springfield");
            address.setAdminArea("IL");
            address.setPostalCode(zip);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            PLACES.add(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // OR-ing keeps the flag set once any lookup has run on the main looper, even if later
            // ones run elsewhere.
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            TreeMap<Double, Address> byDistance = new TreeMap<>();
            // Distance is plain Euclidean in degrees, enough to order nearby places. For (39.801,
            // -89.641) the first place is about 0.0014 away and the second about 0.0498. Two
            // places at exactly equal distance would share one key, and the later one would win.
            for (Address a : PLACES) byDistance.put(Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude), a);
            // The bound is capped at the number of places, so a maxResults above the list size
            // does not throw; the nearest place comes first.
            return new ArrayList<>(byDistance.values()).subList(0, Math.min(maxResults, byDistance.size()));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // With unreachable null, equals is false for any name, so nothing throws.
            if (name.equals(unreachable)) throw new IOException("network unavailable");
            List<Address> found = new ArrayList<>();
            // Any name other than an exact address line gives an empty list, not an exception.
            for (Address a : PLACES) if (a.getAddressLine(0).equals(name) && found.size() < maxResults) found.add(a);
            return found;
        }
    }

    @Test
    public void recordsNearTheDeviceArePutOnTheMap() {
        // The static failing address set by the other test would otherwise carry over into this
        // one.
        Gazetteer.unreachable = null;
        HomeActivity home = nearMe();
        // Both reverse and forward lookups must have run off the main looper.
        assertFalse(Gazetteer.askedOnMainThread);
        assertEquals(View.VISIBLE, home.findViewById(R.id.map).getVisibility());
        List<MarkerOptions> markers = markers();
        assertEquals(2, markers.size());
        Map<String, Double> latitudes = new HashMap<>();
        for (MarkerOptions marker : markers) latitudes.put(marker.getTitle(), marker.getPosition().latitude);
        // The marker latitudes equal the values given to place, so each marker's position comes
        // from geocoding its record's address.
        assertEquals(Double.valueOf(39.80), latitudes.get("Ann Adams"));
        assertEquals(Double.valueOf(39.77), latitudes.get("Bob Brown"));
    }

    @Test
    public void anAddressThatCannotBeLookedUpLeavesTheOthersOnTheMap() {
        // The first place's address now fails with an IOException.
        Gazetteer.unreachable = "12 Elm St, Springfield, IL 62701, USA";
        HomeActivity home = nearMe();
        assertEquals(View.VISIBLE, home.findViewById(R.id.map).getVisibility());
        // One record whose address lookup failed is skipped while the other is still drawn.
        assertEquals(1, markers().size());
        assertEquals("Bob Brown", markers().get(0).getTitle());
    }

    /** Near me for Contacts, with the device at Ann's door in Springfield, until the loader goes. */
    private HomeActivity nearMe() {
        // Clearing first keeps repeated calls from adding the same places twice.
        Gazetteer.PLACES.clear();
        Gazetteer.askedOnMainThread = false;
        Gazetteer.place("12 Elm St", "62701", 39.80, -89.64);
        Gazetteer.place("40 Oak Ave", "62704", 39.77, -89.68);
        // Granted before the home screen is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = loggedInHome();
        home.showNearLocation("Contacts");
        // The fix is simulated only after the fragment's loader view exists, so it arrives once
        // near me is on screen.
        TestSupport.waitFor(() -> home.findViewById(R.id.loader) != null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // About 0.001 degrees from the first place in each axis, so that place is the nearest.
        here.setLatitude(39.801);
        here.setLongitude(-89.641);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // A hidden loader marks the end of loading, after which the markers are complete.
        TestSupport.waitFor(() -> home.findViewById(R.id.loader).getVisibility() == View.GONE);
        return home;
    }

    private static List<MarkerOptions> markers() {
        GoogleMap[] map = new GoogleMap[1];
        // The one-element array lets the callback hand the map out, since a lambda can only
        // capture effectively final locals.
        NearLocationFragment.mapView.getMapAsync(googleMap -> map[0] = googleMap);
        TestSupport.waitFor(() -> map[0] != null);
        return map[0].markers;
    }
}
