/*
 * Drives the record details screen against the test server from StubServerTest: each test reaches
 * HomeActivity, opens a record, switches bottom-navigation tabs and runs the main looper through
 * TestSupport.waitFor until the server's replies show. Private helpers switch tabs, pick a
 * relation in the Related spinner, seed extra related contacts, find a row's buttons from a value
 * it shows, and read the intent a button starts. Server data is changed through server.data(),
 * server.put or server.refuse before the step that asks for it, so the order of setup, taps and
 * waits is what each assertion depends on.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Record details tabs, opened when the app is started from a notification. */
@Config(shadows = NearLocationFragmentTest.Gazetteer.class)
public class RecordDetailsFragmentTest extends StubServerTest {

    @Test
    public void startedFromANotificationShowsTheRecordsTabs() {
        // The Gazetteer shadow configured on this class is given this address with fixed
        // coordinates, so the Location tab's lookup of the record's address has a place to return.
        Address portland = new Address(Locale.US);
        portland.setAddressLine(0, " USA OR Portland 3 Bay St"); // as the Location tab joins the record's address
        portland.setLatitude(45.52);
        portland.setLongitude(-122.68);
        NearLocationFragmentTest.Gazetteer.PLACES.add(portland);
        storeCredentials();
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("notificationId", "3").putExtra("moduleName", "Contacts").putExtra("recordId", "103");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        Intent[] started = new Intent[1];
        // A lambda cannot assign a local, so the started intent is kept in a one-element array
        // while waitFor polls until LoginActivity starts something.
        TestSupport.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        View root = home.getWindow().getDecorView();
        // Both the contact's name and phone must show before the tabs are switched, so the record
        // has loaded.
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Carla") != null && TestSupport.viewWithText(root, "555-0103") != null);

        tab(home, R.id.action_details);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "3 Bay St") != null);

        tab(home, R.id.action_related);
        relatedOf(home, "Calls");
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Follow-up with Carla") != null);

        // The flag is cleared just before the Location tab opens, so the assertion below covers
        // only this tab's address lookup.
        NearLocationFragmentTest.Gazetteer.askedOnMainThread = false;
        tab(home, R.id.action_location);
        // Waits for the fragment's map to exist and hold at least one marker; location returns
        // null until the fragment is added.
        TestSupport.waitFor(() -> location(home) != null && !location(home).markers.isEmpty());
        assertFalse(NearLocationFragmentTest.Gazetteer.askedOnMainThread);
        MarkerOptions marker = location(home).markers.get(0);
        // A delta of 0 requires exactly the coordinates set on the Address above.
        assertEquals(45.52, marker.getPosition().latitude, 0);
        assertEquals(-122.68, marker.getPosition().longitude, 0);
    }

    @Test
    public void rowButtonsDialTextMailOpenLinksAndCopy() {
        HomeActivity home = loggedInHome();
        home.showRecordDetails("1", "Accounts", null);
        View root = home.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "555-0100") != null);
        // An Accounts record is expected to have no Location item in its bottom navigation.
        assertNull(((BottomNavigationView) home.findViewById(R.id.record_details_bottomnavigation)).getMenu().findItem(R.id.action_location));

        // Per icon, index 0 is the copy button and 1 and 2 the type's own buttons: a phone row's
        // first dials and its second opens an sms: link; the mail and web rows' first opens a view
        // intent.
        assertEquals("tel:555-0100", started(home, icon(root, "555-0100", 1), Intent.ACTION_DIAL));
        assertEquals("sms:555-0100", started(home, icon(root, "555-0100", 2), Intent.ACTION_VIEW));
        assertEquals("mailto:info@acme.example", started(home, icon(root, "info@acme.example", 1), Intent.ACTION_VIEW));
        assertEquals("https://acme.example", started(home, icon(root, "https://acme.example", 1), Intent.ACTION_VIEW));

        tab(home, R.id.action_details);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Technology") != null);
        // Index 0 is the copy button: the value lands in the clipboard's first item and a toast
        // confirms it.
        icon(root, "Technology", 0).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Technology", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relatedRecordsPageOpenDeleteAndEdit() throws Exception {
        HomeActivity home = relatedContactsOfAcme();
        RecyclerView list = home.findViewById(R.id.recordlister_recycler_view);
        // Scrolling to position 19, the last row of the first page of 20, makes the list ask for
        // the next page; 23 is the 21 added contacts plus the two others the test expects.
        list.scrollToPosition(19);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 23);
        // Only laid-out rows are children of the RecyclerView, so the list goes back to the top
        // before viewWithText looks for the first rows.
        list.scrollToPosition(0);
        TestSupport.waitFor(() -> TestSupport.viewWithText(list, "Bob Brown") != null);

        TestSupport.viewWithText(list, "Ann Adams").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("recordId"));

        // The row's delete button opens a confirmation; its positive button deletes, the list
        // shrinks from 23 to 22, and the server no longer has contact 102.
        row(list, "Bob Brown").findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 22);
        assertNull(server.record("Contacts", "102"));

        // The edit button opens an EditFragment whose arguments carry the record id under the key
        // RecordId.
        row(list, "Ann Adams").findViewById(R.id.editRecord).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("EditFragment") != null);
        assertEquals("101", home.getSupportFragmentManager().findFragmentByTag("EditFragment").getArguments().getString("RecordId"));
    }

    @Test
    public void anAddressNotFoundShowsTheInvalidLocationText() {
        HomeActivity home = loggedInHome();
        // This Leads record's address is expected to find no place, so the Location tab shows its
        // not-found text and hides the map.
        home.showRecordDetails("121", "Leads", null);
        View root = home.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Erin") != null);
        tab(home, R.id.action_location);
        TestSupport.waitFor(() -> {
            View text = TestSupport.viewWithText(root, "Location not found");
            return text != null && text.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, home.findViewById(R.id.map).getVisibility());
    }

    @Test
    public void anErrorReplyShowsTryAgain() {
        HomeActivity home = loggedInHome();
        View root = home.getWindow().getDecorView();
        // The server refuses the record request, so opening the record must end in the error
        // layout with the loader hidden, not a spinner left running.
        server.refuse("get_record");
        home.showRecordDetails("1", "Accounts", null);
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout) != null && home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.loader).getVisibility());
        server.refuse("");
        // Try again repeats the request; the phone number showing proves the record reloaded and
        // the error layout was hidden.
        home.findViewById(R.id.tryAgain).performClick();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "555-0100") != null);
        assertEquals(View.GONE, home.findViewById(R.id.errorLayout).getVisibility());

        // The same error layout serves the Related tab when the relations request is refused, and
        // its Try again brings the tab back.
        server.refuse("get_module_relations");
        tab(home, R.id.action_related);
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.loader).getVisibility());
        server.refuse("");
        home.findViewById(R.id.tryAgain).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.GONE);

        // A refused schema request while opening another record also ends in the error layout
        // rather than the loader.
        server.refuse("get_schema");
        home.showRecordDetails("103", "Contacts", null);
        TestSupport.waitFor(() -> home.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.loader).getVisibility());
    }

    /**
     * Selecting the item runs the navigation listener; waitFor with a condition already true skips
     * its loop and idles the main looper once, so the tab's fragment transaction runs.
     */
    private static void tab(HomeActivity home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.record_details_bottomnavigation)).setSelectedItemId(item);
        TestSupport.waitFor(() -> true);
    }

    /** Picks a relation in the Related tab's spinner, once its first pick has loaded. */
    private static void relatedOf(HomeActivity home, String label) {
        // The condition covers both ways the first pick can finish loading: the no-record text
        // shown, or at least one row laid out.
        TestSupport.waitFor(() -> home.findViewById(R.id.related_spinner) != null && (home.findViewById(R.id.noRecord).getVisibility() == View.VISIBLE
                || ((RecyclerView) home.findViewById(R.id.recordlister_recycler_view)).getChildCount() > 0));
        Spinner spinner = home.findViewById(R.id.related_spinner);
        // Items are compared with equals against the label, so each spinner item must be a String
        // equal to it; if labels repeat, the last match is the one left selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                // as a pick from its list does: the spinner lays out the picked row, then tells its listener
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
                spinner.setSelection(i);
                // The property is cleared at once, so later spinners keep Robolectric's default
                // selection behaviour.
                System.clearProperty("robolectric.useRealSpinnerSelection");
            }
        }
        // One idle of the main looper lets the selection listener start loading the chosen
        // relation.
        TestSupport.waitFor(() -> true);
    }

    /** Acme's related contacts, 21 more than the seed's: the first page of 20 shown. */
    private HomeActivity relatedContactsOfAcme() throws Exception {
        // Each added contact is linked to account 1 and named Zoe with last names Z101 to Z121,
        // for i from 1 to 21.
        for (int i = 1; i <= 21; i++) {
            server.put("Contacts", new JSONObject().put("first_name", "Zoe").put("last_name", "Z" + (100 + i)).put("account_id", "1"));
        }
        HomeActivity home = loggedInHome();
        home.showRecordDetails("1", "Accounts", null);
        View root = home.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "555-0100") != null);
        tab(home, R.id.action_related);
        relatedOf(home, "Contacts");
        RecyclerView list = home.findViewById(R.id.recordlister_recycler_view);
        // The adapter may not exist yet when the Related tab opens, so it is checked for null
        // before its count of 20, the first page.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        return home;
    }

    /**
     * Reads the fragment's mgoogleMap field directly; the markers list on it is what the first
     * test checks.
     */
    private static com.google.android.gms.maps.GoogleMap location(HomeActivity home) {
        LocationFragment fragment = (LocationFragment) home.getSupportFragmentManager().findFragmentByTag("LocationFragment");
        return fragment == null ? null : fragment.mgoogleMap;
    }

    /** A button of the row showing that value (0 copy, then the type's buttons). */
    private static View icon(View root, String value, int index) {
        // The text view's grandparent is the row, and the row's second child holds its buttons, so
        // index selects among them; the value must be shown or viewWithText returns null.
        View row = (View) TestSupport.viewWithText(root, value).getParent().getParent();
        return ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(index);
    }

    /**
     * Climbs from the label's view to the list's direct child, which is the whole row; the label
     * must be shown in the list.
     */
    private static View row(RecyclerView list, String label) {
        View view = TestSupport.viewWithText(list, label);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Clicks, takes the next intent the activity started, checks its action and returns its data
     * string, such as tel:555-0100.
     */
    private static String started(HomeActivity home, View button, String action) {
        button.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void relatedRecordsLoadAFailedPageOnTheNextScrollAndRefreshFromTheFirstPage() throws Exception {
        HomeActivity home = relatedContactsOfAcme();
        RecyclerView list = home.findViewById(R.id.recordlister_recycler_view);
        // Removing the Contacts array makes the next page's request find no records, which the
        // screen shows as its no-record text.
        JSONArray contacts = (JSONArray) server.data().getJSONObject("records").remove("Contacts");
        list.scrollToPosition(19);
        TestSupport.waitFor(() -> home.findViewById(R.id.noRecord).getVisibility() == View.VISIBLE);
        // The same JSONArray object goes back into the data, so the later removals from contacts
        // change what the server returns.
        server.data().getJSONObject("records").put("Contacts", contacts);
        // Scrolling to the top and back to 19 gives the list a fresh scroll to the end, so it asks
        // again for the page that failed.
        list.scrollToPosition(0);
        list.scrollToPosition(19);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 23);

        // A refresh starts over from the first page, so the count falls from 23 back to 20.
        TestSupport.pullToRefresh(home.findViewById(R.id.recordRefresh));
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        for (int i = 0; i < 3; i++) {
            contacts.remove(contacts.length() - 1); // deleted meanwhile: the next page comes back empty
        }
        // With the last three contacts removed the next page has nothing; the list must show the
        // no-record text and hide its load-more progress bar.
        list.scrollToPosition(19);
        TestSupport.waitFor(() -> home.findViewById(R.id.noRecord).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.load_more_progressbar).getVisibility());
    }
}
