/*
 * Checks the forecast screen, which lists one month's opportunities from the stub server. The
 * first test covers the month spinner's entries, a row's fields, opening, deleting and editing a
 * record from its row, and the list being rebuilt after back. The second makes the fetch fail
 * twice, once with an error reply and once with no reply, and checks that the refresh spinner
 * stops and an error message shows.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A month's opportunities, started by its own entry behind the pro alert. */
public class ForecastOpportunitiesTest extends StubServerTest {

    /**
     * Reads the text of a row's text view found by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void monthsOpportunitiesOpenDeleteEditAndShowAgainAfterBack() throws Exception {
        HomeActivity home = loggedInHome();
        home.showForecast(null);
        TestSupport.waitFor(() -> home.findViewById(R.id.forecast_recycler_view) != null);
        RecyclerView list = home.findViewById(R.id.forecast_recycler_view);
        // The stub data has one opportunity closing today, so the month first shown lists one row.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        Spinner months = home.findViewById(R.id.month_spinner);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // The spinner lists three months starting one month back, so index 0 is last month and
        // index 2 is next month, each written as full month name and year.
        for (int i = 0; i < 3; i++, month.add(Calendar.MONTH, 1)) {
            assertEquals(new SimpleDateFormat("MMMM yyyy").format(month.getTime()), months.getAdapter().getItem(i));
        }
        View row = list.getChildAt(0);
        assertEquals("Acme renewal", text(row, R.id.opportunities_name));
        assertEquals("Negotiation", text(row, R.id.sales_stage));
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), text(row, R.id.expected_close_date));
        assertEquals("15000", text(row, R.id.amount));

        ((ViewGroup) row).getChildAt(1).performClick();
        // Tapping the row's second child opens the details activity for that opportunity's id.
        assertEquals("141", shadowOf(home).getNextStartedActivity().getStringExtra("recordId"));
        row.findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes both the row and the server's record.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(null, server.record("Opportunities", "141"));

        // An opportunity closing on the first day of next month is added on the server. Selecting
        // index 2 fetches that month, and the row's edit button opens the edit form on the new id.
        String id = server.put("Opportunities", new JSONObject().put("name", "Early next month").put("sales_stage", "Prospecting")
                .put("amount", "500").put("date_closed", LocalDate.now().plusMonths(1).withDayOfMonth(1).toString()));
        months.setSelection(2);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.opportunities_name).equals("Early next month"));
        list.getChildAt(0).findViewById(R.id.editRecord).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("EditFragment") != null);
        assertEquals(id, home.getSupportFragmentManager().findFragmentByTag("EditFragment").getArguments().getString("RecordId"));

        // Back builds the list's view again: it shows the month's two opportunities once more
        home.onBackPressed();
        // The wait needs a list view other than the one held above, since back rebuilds the view
        // instead of reusing it.
        TestSupport.waitFor(() -> {
            RecyclerView shown = home.findViewById(R.id.forecast_recycler_view);
            return shown != null && shown != list && shown.getChildCount() == 2
                    && TestSupport.viewWithText(shown, "Early next month") != null;
        });
    }

    @Test
    public void aFailedFetchStopsTheSpinnerAndSaysSo() throws Exception {
        HomeActivity home = loggedInHome();
        home.showForecast(null);
        TestSupport.waitFor(() -> home.findViewById(R.id.forecast_recycler_view) != null && ((RecyclerView) home.findViewById(R.id.forecast_recycler_view)).getChildCount() == 1);
        SwipeRefreshLayout refresh = home.findViewById(R.id.recordRefresh);
        TextView noRecord = home.findViewById(R.id.noRecord);
        server.refuse("get_forecast"); // an error reply, without the records
        TestSupport.pullToRefresh(refresh);
        // The wait ends only when the refresh spinner stops, which must happen both for an error
        // reply and for no reply.
        TestSupport.waitFor(() -> !refresh.isRefreshing());
        assertEquals("Something went wrong", noRecord.getText().toString());
        // On failure the list is hidden and the empty-state text shows the error message in its
        // place.
        assertEquals(View.GONE, home.findViewById(R.id.forecast_recycler_view).getVisibility());

        server.stop(); // no answer at all
        TestSupport.pullToRefresh(refresh);
        TestSupport.waitFor(() -> !refresh.isRefreshing());
        assertEquals("Something went wrong", noRecord.getText().toString());
    }
}
