/*
 * Exercises a module's record list through the home screen: openModule logs in, opens the Modules
 * tab, taps a module and waits for its first row, leaving home and root in fields that the other
 * helpers read. Tests then page, refresh, sort, search, open, edit, delete, add and star records,
 * changing the test server's data between steps so a request fails or returns new rows. Rows are
 * read by their laid-out child index, menu items are triggered on the toolbar's menu, and every
 * wait runs the main looper through TestSupport.waitFor.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A module's record list. */
public class RecordListerFragmentTest extends StubServerTest {

    /**
     * Set by openModule, or directly by the picker test, and read by menu, field and
     * assertDialogShows, so one of them must run first.
     */
    private HomeActivity home;
    private View root;

    /** Home, the Modules tab, a tap on the module: its list once it shows firstRow. */
    private RecyclerView openModule(String label, String firstRow) {
        // The module is opened by clicking the label's parent view.
        home = loggedInHome();
        root = home.getWindow().getDecorView();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.action_modules);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, label) != null);
        ((View) TestSupport.viewWithText(root, label).getParent()).performClick();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, firstRow) != null);
        return home.findViewById(R.id.recordlister_recycler_view);
    }

    /**
     * Reads the i-th laid-out child, not adapter position i, so only rows currently on screen can
     * be read.
     */
    private static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.recordLabel)).getText().toString();
    }

    /** Taps a row's main layer (the layer that slides over its edit and delete buttons). */
    private static void tap(View label) {
        ((View) label.getParent()).performClick();
    }

    /**
     * Runs the menu item's action as if tapped, without opening the toolbar's overflow.
     */
    private void menu(int id) {
        ((Toolbar) home.findViewById(R.id.recordlister_toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** The value widget of the add form's field with that label. */
    private View field(String label) {
        // The label's grandparent is the form row, whose second child is a container; its first
        // child is taken as the widget.
        return ((ViewGroup) ((ViewGroup) TestSupport.viewWithText(root, label).getParent().getParent()).getChildAt(1)).getChildAt(0);
    }

    /**
     * Looks only in the most recently shown dialog.
     */
    private void assertDialogShows(String text) {
        assertNotNull(TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    @Test
    public void listPagesRefreshesSortsAndTriesAgainAfterAnError() throws Exception {
        RecyclerView list = openModule("Accounts", "Acme Corp");
        // The first page holds 20 rows; scrolling far past the end loads the next page, bringing
        // the list to all 22 accounts.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 22);
        SwipeRefreshLayout refresh = home.findViewById(R.id.recordRefresh);
        TestSupport.pullToRefresh(refresh);
        // A refresh returns to the first page of 20 and must also turn its spinner off.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20 && !refresh.isRefreshing());

        // Z to A puts Vertex Software first and A to Z brings Acme Corp back to the top, so both
        // orders are checked on the first row.
        menu(R.id.sort_ztoa);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && row(list, 0).equals("Vertex Software"));
        menu(R.id.sort_atoz);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && row(list, 0).equals("Acme Corp"));

        // Without the Accounts array the refresh fails, showing the error layout; restoring it and
        // tapping Try again reloads the first page of 20.
        JSONArray accounts = (JSONArray) server.data().getJSONObject("records").remove("Accounts");
        TestSupport.pullToRefresh(refresh);
        View error = home.findViewById(R.id.errorLayout);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE && !refresh.isRefreshing());
        server.data().getJSONObject("records").put("Accounts", accounts);
        home.findViewById(R.id.tryAgain).performClick();
        TestSupport.waitFor(() -> error.getVisibility() == View.GONE && !refresh.isRefreshing());
        assertEquals(20, list.getAdapter().getItemCount());

        // The favourite and map menu items open a dialog with the text checked here.
        menu(R.id.favourite);
        assertDialogShows("List all your starred record in pro app");
        menu(R.id.map);
        assertDialogShows("Nearby Leads and Contact feature is only available in Pro app. Near by lead and contacts are shown in Google Map");
    }

    @Test
    public void aNextPageThatFailedLoadsOnTheNextScroll() throws Exception {
        RecyclerView list = openModule("Accounts", "Acme Corp");
        JSONArray accounts = (JSONArray) server.data().getJSONObject("records").remove("Accounts");
        list.scrollBy(0, 100000);
        View error = home.findViewById(R.id.errorLayout);
        TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE);
        server.data().getJSONObject("records").put("Accounts", accounts);
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 22);
    }

    @Test
    public void searchShowsMatchesAfterItsDelayAndCancelRestoresTheList() {
        RecyclerView list = openModule("Accounts", "Acme Corp");
        EditText search = home.findViewById(R.id.search_edittext);
        search.requestFocus();
        // Two edits within the wait, then the looper is advanced one second; the server seeing
        // exactly one global_search shows that only the final text was searched.
        search.setText("har");
        search.setText("harbor");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, server.asked("global_search"));
        assertEquals("Blue Harbor Ltd", row(list, 0));
        assertEquals("Harbor Light Inc", row(list, 1));
        // Tapping the first match opens record 2.
        tap(list.getChildAt(0).findViewById(R.id.recordLabel));
        assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("recordId"));

        // Cancel drops the search results and restores the first page of 20 in A to Z order.
        home.findViewById(R.id.search_cancel).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Acme Corp", row(list, 0));
    }

    @Test
    public void rowsOpenEditAndDeleteAndTheAddButtonSavesANewRecord() throws Exception {
        RecyclerView list = openModule("Accounts", "Acme Corp");
        tap(list.getChildAt(0).findViewById(R.id.recordLabel));
        assertEquals("1", shadowOf(home).getNextStartedActivity().getStringExtra("recordId"));

        // Deleting the second row after confirming leaves 19 rows, removes account 2 from the
        // server, and moves Cedar Works up to position 1.
        list.getChildAt(1).findViewById(R.id.deleteRecord).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 19);
        assertNull(server.record("Accounts", "2"));
        assertEquals("Cedar Works", row(list, 1));

        list.getChildAt(0).findViewById(R.id.editRecord).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("EditFragment") != null);
        assertEquals("1", home.getSupportFragmentManager().findFragmentByTag("EditFragment").getArguments().getString("RecordId"));
        // Back leaves the edit form so the list and its add button return.
        home.onBackPressed();

        TestSupport.waitFor(() -> home.findViewById(R.id.fab) != null);
        home.findViewById(R.id.fab).performClick();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "* Account Name") != null);
        ((EditText) field("* Account Name")).setText("Aardvark Inc");
        // Saving returns to a list rebuilt from a new view, so the wait looks up the RecyclerView
        // again; Aardvark sorts before Acme because Aa comes before Ac, so it becomes row 0.
        home.findViewById(R.id.save_icon).performClick();
        TestSupport.waitFor(() -> {
            RecyclerView shown = home.findViewById(R.id.recordlister_recycler_view);
            return shown != null && shown.getChildCount() > 0 && row(shown, 0).equals("Aardvark Inc");
        });
        assertNotNull(server.find("Accounts", "Aardvark Inc"));
    }

    @Test
    public void favouritesListTheModulesStarredRecordsPageByPageAndToggleBack() throws Exception {
        // every account but Acme Corp starred: more than a page
        JSONArray starred = new JSONArray();
        List<String> names = new ArrayList<>();
        JSONArray accounts = server.data().getJSONObject("records").getJSONArray("Accounts");
        // Starting at index 1 stars every account except the first, and names keeps the order of
        // the server's array for the comparison below.
        for (int i = 1; i < accounts.length(); i++) {
            starred.put(accounts.getJSONObject(i).getString("id"));
            names.add(accounts.getJSONObject(i).getString("name"));
        }
        server.data().getJSONArray("users").getJSONObject(0).getJSONObject("favorites").put("Accounts", starred);
        RecyclerView list = openModule("Accounts", "Acme Corp");
        // clickedFavourite is a declared method made accessible by reflection and invoked on the
        // fragment found by its tag.
        Method clickedFavourite = RecordListerFragment.class.getDeclaredMethod("clickedFavourite");
        clickedFavourite.setAccessible(true);
        clickedFavourite.invoke(home.getSupportFragmentManager().findFragmentByTag("RecordListerFragment"));
        TestSupport.waitFor(() -> list.getChildCount() > 0 && row(list, 0).equals("Blue Harbor Ltd"));
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        // 22 accounts less the unstarred one gives 21 starred rows after the second page loads.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 21);
        List<String> shown = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Only visible rows are laid out, so each position is bound into its own new view holder
        // to read every label.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            shown.add(((TextView) holder.itemView.findViewById(R.id.recordLabel)).getText().toString());
        }
        assertEquals(names, shown);

        // Invoking it again leaves the starred list and returns to the full first page of 20.
        clickedFavourite.invoke(home.getSupportFragmentManager().findFragmentByTag("RecordListerFragment"));
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void pickerFillsTheReferenceFieldAndGoesBack() throws Exception {
        home = loggedInHome();
        root = home.getWindow().getDecorView();
        home.showAddForm("Contacts", "Contacts");
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Account Name") != null);
        field("Account Name").performClick();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Blue Harbor Ltd") != null);
        // While the list is open as a picker its add button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.fab).getVisibility());

        tap(TestSupport.viewWithText(root, "Blue Harbor Ltd"));
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Account Name") != null);
        // The picked record fills the field's text, and its id, 2, is kept under account_id in the
        // activity's referenceLayoutHolder.
        assertEquals("Blue Harbor Ltd", ((TextView) field("Account Name")).getText().toString());
        assertEquals("2", home.referenceLayoutHolder.get("account_id").getString("account_id"));
    }
}
