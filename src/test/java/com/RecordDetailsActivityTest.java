/*
 * Tests the record details screen, opened from a Contacts list row or through showRecordDetails.
 * It checks its field rows, copy to clipboard, pull to refresh, marking a notification read, a
 * header-flagged field and a failed refresh. Each details activity is built from the intent home
 * started, read through Robolectric's shadow. rows reads every adapter position by binding fresh
 * view holders, so it sees all rows, not only those laid out.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Record details screen. */
public class RecordDetailsActivityTest extends StubServerTest {

    @Test
    public void aListRowOpensTheRecordsFieldsToRefreshAndCopy() throws Exception {
        HomeActivity home = loggedInHome();
        View root = home.getWindow().getDecorView();
        home.showRecord(new JoforceModule("Contacts", "Contacts"));
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Carla Diaz") != null);
        ((View) TestSupport.viewWithText(root, "Carla Diaz").getParent()).performClick();
        // Robolectric records the intent without starting it, so the activity is built from it by
        // hand.
        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = details.findViewById(R.id.record_details_recycler_view);
        // Both data and laid-out children are needed, since the next step taps a button inside the
        // first child.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // header, then summary, then the others, each in the schema's order; empty values left out
        assertEquals(Arrays.asList("First Name=Carla", "Last Name=Diaz", "Mobile=555-0103", "Mailing City=Portland", "Mailing Country=USA",
                "Account Name=Blue Harbor Ltd", "Mailing Street=3 Bay St", "Mailing State=OR", "Mailing Zip=97201"), rows(list));

        // The first child is the first-name row, so its value lands on the clipboard.
        list.getChildAt(0).findViewById(R.id.record_field_value_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Carla", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // The server's record 103 gains a title, which appears only after the screen fetches
        // again.
        server.put("Contacts", new JSONObject().put("id", "103").put("title", "Buyer"));
        TestSupport.pullToRefresh((SwipeRefreshLayout) details.findViewById(R.id.record_details_refresh_layout));
        TestSupport.waitFor(() -> rows(list).contains("Title=Buyer"));

        // opened from a notification (as the notifications list does), it marks the notification read
        home.showRecordDetails("103", "Contacts", new JoforceModule("Contacts", "Contacts"), "Contacts", "3");
        // This second details screen gets notification id "3", which makes it mark that
        // notification read.
        Robolectric.buildActivity(RecordDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Waits until the server flags its third notification as read.
        TestSupport.waitFor(() -> server.data().optJSONArray("notifications").optJSONObject(2).optBoolean("read"));
    }

    @Test
    public void aFieldFlaggedHeaderAndSummaryIsListed() throws Exception {
        // The fifth Contacts field is now flagged as a header as well.
        server.data().getJSONObject("modules").getJSONObject("Contacts").getJSONArray("fields").getJSONObject(4).put("header", true); // Mobile
        RecyclerView list = details(loggedInHome(), "103").findViewById(R.id.record_details_recycler_view);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(rows(list).contains("Mobile=555-0103"));
    }

    @Test
    public void aFailedRefreshLeavesNoRowOfTheEmptiedList() throws Exception {
        RecordDetailsActivity details = details(loggedInHome(), "103");
        RecyclerView list = details.findViewById(R.id.record_details_recycler_view);
        SwipeRefreshLayout refresh = details.findViewById(R.id.record_details_refresh_layout);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // With the server stopped, the pull to refresh fails.
        server.stop();
        TestSupport.pullToRefresh(refresh);
        TestSupport.waitFor(() -> !refresh.isRefreshing());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child's copy button must be tappable after the failed refresh.
            list.getChildAt(i).findViewById(R.id.record_field_value_copy).performClick();
        }
        // The laid-out children match the adapter's count, so no row remains on screen for data
        // the list no longer holds.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
    }

    /** The details screen of a Contacts record, opened as a list row opens it. */
    private static RecordDetailsActivity details(HomeActivity home, String id) {
        // A null notification id means no notification is marked read.
        home.showRecordDetails(id, "Contacts", new JoforceModule("Contacts", "Contacts"), "Contacts", null);
        return Robolectric.buildActivity(RecordDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The rows as the screen's adapter binds them, "label=value". */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 for every position; a new holder per position reaches rows that were
            // never laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.record_field_label)).getText() + "="
                    + ((TextView) holder.itemView.findViewById(R.id.record_field_value)).getText());
        }
        return rows;
    }
}
