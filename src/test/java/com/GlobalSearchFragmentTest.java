/*
 * Drives the global search screen against the stub server. Typed text is searched after a pause,
 * and the results are grouped by module, with actions to open, edit and delete each record. The
 * tests idle the main looper past that pause so the search is sent. One test counts the server's
 * global_search requests to show that quick typing sends a single search. Others cover a delete
 * the server refuses and a search that fails after the user has left the screen.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Global search, started by its own entry behind the pro alert. */
public class GlobalSearchFragmentTest extends StubServerTest {

    @Test
    public void resultsAreGroupedByModuleAndOpenEditAndDelete() throws Exception {
        HomeActivity home = loggedInHome();
        View root = home.getWindow().getDecorView();
        home.showGlobalSearch(null);
        TestSupport.waitFor(() -> home.findViewById(R.id.search_edittext) != null);
        EditText search = home.findViewById(R.id.search_edittext);
        search.requestFocus();
        search.setText("Harbor");
        // Idling the looper a full second lets the typing pause pass, so the search request goes
        // out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The Opportunities group header appearing means the grouped results have been shown.
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Opportunities") != null);
        // The first group is open, the others closed.
        assertNotNull(TestSupport.viewWithText(root, "Accounts"));
        assertNotNull(TestSupport.viewWithText(root, "Harbor Light Inc"));
        assertNull(TestSupport.viewWithText(root, "Blue Harbor rollout"));

        ((View) TestSupport.viewWithText(root, "Blue Harbor Ltd").getParent()).performClick();
        // Tapping a result's row opens the details activity for that record's id.
        assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("recordId"));

        ((View) TestSupport.viewWithText(root, "Harbor Light Inc").getParent().getParent()).findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleted result leaves the list and the server's records.
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Harbor Light Inc") == null);
        assertNull(server.record("Accounts", "8"));

        // A text with no match shows the empty state with its message.
        search.setText("nothing like it");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView noRecord = home.findViewById(R.id.noRecord);
        TestSupport.waitFor(() -> noRecord.getVisibility() == View.VISIBLE);
        assertEquals("No record found", noRecord.getText().toString());

        search.setText("Harbor");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Blue Harbor Ltd") != null);
        ((View) TestSupport.viewWithText(root, "Blue Harbor Ltd").getParent().getParent()).findViewById(R.id.editRecord).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("EditFragment") != null);
        // The row's edit button opens the edit form on the same record id.
        assertEquals("2", home.getSupportFragmentManager().findFragmentByTag("EditFragment").getArguments().getString("RecordId"));
    }

    /** The search screen, started by its own entry; its search field, focused. */
    private static EditText openSearch(HomeActivity home) {
        home.showGlobalSearch(null);
        TestSupport.waitFor(() -> home.findViewById(R.id.search_edittext) != null);
        EditText search = home.findViewById(R.id.search_edittext);
        search.requestFocus();
        return search;
    }

    @Test
    public void aNameTypedLetterByLetterIsSearchedOnceAsTyped() throws Exception {
        server.put("Accounts", new JSONObject().put("name", "Smith & Sons"));
        HomeActivity home = loggedInHome();
        View root = home.getWindow().getDecorView();
        EditText search = openSearch(home);
        // Each step sets the text and then idles 300 milliseconds, shorter than the pause that
        // sends a search. The single request counted below shows that none of the partial texts
        // was searched.
        for (String typed : new String[]{"S", "Sm", "Smith", "Smith &", "Smith & S"}) {
            search.setText(typed);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Smith & Sons") != null);
        // The stub server counts the requests it received for the named api during this test.
        assertEquals(1, server.asked("global_search"));
    }

    @Test
    public void aDeleteTheServerRefusesIsReportedAsFailed() throws Exception {
        HomeActivity home = loggedInHome();
        View root = home.getWindow().getDecorView();
        openSearch(home).setText("Acme");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Acme Corp") != null);
        server.data().getJSONObject("records").getJSONArray("Accounts").remove(0); // deleted meanwhile elsewhere
        ((View) TestSupport.viewWithText(root, "Acme Corp").getParent().getParent()).findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server refuses to delete a record it no longer holds, and the screen reports this
        // with a toast.
        TestSupport.waitFor(() -> "Delete failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSearchThatFailsAfterTheScreenIsLeftEndsQuietly() throws Exception {
        HomeActivity home = loggedInHome();
        EditText search = openSearch(home);
        TextView noRecord = home.findViewById(R.id.noRecord);
        server.data().getJSONObject("records").remove("Accounts"); // the server fails every search
        search.setText("Harbor");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.showCalendar(); // the Home tab
        // Running pending transactions makes the switch away from search complete before the
        // failed reply is handled.
        home.getSupportFragmentManager().executePendingTransactions();
        // The empty-state view is the one held from the screen just left; its becoming visible
        // shows the failed reply was handled without a crash.
        TestSupport.waitFor(() -> noRecord.getVisibility() == View.VISIBLE);
    }
}
