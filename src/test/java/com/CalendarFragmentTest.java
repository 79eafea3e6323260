/*
 * Robolectric tests check the calendar tab against the stub server. Home opens on the current
 * month, days holding meetings are marked, and the selected day is highlighted with its events
 * listed. addMeeting seeds meetings before home starts or before a pull to refresh. The helpers at
 * the end find a day's cell on the Caldroid page now shown, tap it and read its background colour.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The calendar tab of home, its month, its days' events and their actions. */
@Config(qualifiers = "w411dp-h891dp")
public class CalendarFragmentTest extends StubServerTest {

    /**
     * The background colours the cells are checked against: MARK for a day holding events,
     * SELECTED for the current or tapped day.
     */
    private static final int MARK = 0xFFFFE082, SELECTED = 0xFF3F51B5;

    @Test
    public void monthMarksEventDaysListsTodayThenATappedDayAndRefreshes() throws Exception {
        // other falls on the 25th when today is in the first half of the month and on the 5th
        // otherwise, so it is never today and stays in this month. empty is the day after it: if
        // today is the 20th, other is the 5th and empty is the 6th, and neither is today.
        LocalDate today = LocalDate.now(), other = today.withDayOfMonth(today.getDayOfMonth() <= 14 ? 25 : 5), empty = other.plusDays(1);
        addMeeting("Planning", other);
        HomeActivity home = loggedInHome();
        SwipeRefreshLayout root = home.findViewById(R.id.eventRefresh);
        // Waits until the seeded meeting's day is marked and today's events, already held by the
        // stub server, are listed.
        TestSupport.waitFor(() -> colour(home, other) == MARK && TestSupport.viewWithText(root, "Quarterly review") != null);
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()), home.getSupportActionBar().getTitle());
        assertNotNull(TestSupport.viewWithText(root, "Call Ann about renewal"));
        assertEquals(SELECTED, colour(home, today));
        assertNotEquals(MARK, colour(home, empty));

        // Tapping moves the highlight to other, while today goes back to its mark because it still
        // has events.
        tap(home, other);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Planning") != null);
        assertEquals(SELECTED, colour(home, other));
        assertEquals(MARK, colour(home, today));
        assertNull(TestSupport.viewWithText(root, "Quarterly review"));

        // A day without events shows the empty-list view instead of a list.
        tap(home, empty);
        TestSupport.waitFor(() -> home.findViewById(R.id.noRecord).getVisibility() == View.VISIBLE);
        assertNull(TestSupport.viewWithText(root, "Planning"));

        // This meeting is added after the month has loaded, so only the pull to refresh can bring
        // it in.
        addMeeting("Late review", empty);
        TestSupport.pullToRefresh(root);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Late review") != null);
        assertEquals(View.GONE, home.findViewById(R.id.noRecord).getVisibility());
    }

    @Test
    public void anotherMonthGetsItsTitleAndMarks() throws Exception {
        LocalDate next = LocalDate.now().plusMonths(1).withDayOfMonth(10);
        addMeeting("Board meeting", next);
        HomeActivity home = loggedInHome();
        // Moving to the next month must fetch and mark that month's events and retitle the action
        // bar.
        caldroid(home).nextMonth();
        TestSupport.waitFor(() -> colour(home, next) == MARK);
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(Date.from(next.atStartOfDay(ZoneId.systemDefault()).toInstant())),
                home.getSupportActionBar().getTitle());
    }

    @Test
    public void addMenuOpensTheAddFormOfTheChosenModule() {
        HomeActivity home = loggedInHome();
        ((Toolbar) home.findViewById(R.id.calendar_toolbar)).getMenu().performIdentifierAction(R.id.add_event, 0);
        ListView modules = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the module list is Meetings, as both the form title and the selected
        // module assert.
        modules.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> TestSupport.viewWithText(home.findViewById(R.id.main_fragment_container), "Add  Meetings") != null);
        assertEquals("Meetings", ModelsKt.getModuleSeleted());
    }

    @Test
    public void anEventOpensDeletesAndEdits() throws Exception {
        HomeActivity home = loggedInHome();
        View root = home.findViewById(R.id.eventRefresh);
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Call Ann about renewal") != null);

        View call = (View) TestSupport.viewWithText(root, "Call Ann about renewal").getParent().getParent();
        call.findViewById(R.id.deleteRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after the delete is confirmed, so the progress dialog is already up
        // when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(TestSupport.viewWithText(progress.getWindow().getDecorView(), "Deleting. Please wait..."));
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Call Ann about renewal") == null);
        assertNull(server.record("Calls", "201"));
        assertNotNull(TestSupport.viewWithText(root, "Quarterly review"));

        View meeting = (View) TestSupport.viewWithText(root, "Quarterly review").getParent();
        meeting.performClick();
        // Tapping the meeting row starts the details screen, with the id and the module as extras.
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("211", details.getStringExtra("recordId"));
        assertEquals("Meetings", details.getStringExtra("moduleName"));

        ((View) meeting.getParent()).findViewById(R.id.editRecord).performClick();
        // The edit button opens EditFragment under that tag, with its own argument keys, RecordId
        // and ModuleName.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("EditFragment") != null);
        Bundle edited = home.getSupportFragmentManager().findFragmentByTag("EditFragment").getArguments();
        assertEquals("211", edited.getString("RecordId"));
        assertEquals("Meetings", edited.getString("ModuleName"));
    }

    private void addMeeting(String name, LocalDate day) throws Exception {
        // LocalDate prints as yyyy-MM-dd, so each meeting starts at 09:00 on that day and lasts
        // one hour.
        server.put("Meetings", new JSONObject().put("name", name).put("date_start", day + " 09:00").put("date_end", day + " 10:00"));
    }

    private static CaldroidFragment caldroid(HomeActivity home) {
        return (CaldroidFragment) home.getSupportFragmentManager().findFragmentById(R.id.caldroid_container);
    }

    /** The shown month's grid and the position of a day in it. */
    private static GridView grid(HomeActivity home) {
        // Caldroid keeps several month pages, and the current virtual position picks the one on
        // screen.
        return caldroid(home).getFragments().get(caldroid(home).getCurrentVirtualPosition()).getGridView();
    }

    private static int cell(GridView grid, LocalDate day) {
        // The adapter lists the grid's dates at midnight, so the day is matched as a midnight
        // DateTime. indexOf gives -1 when the day is not on the shown page.
        return ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList()
                .indexOf(new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 0, 0, 0, 0));
    }

    private static void tap(HomeActivity home, LocalDate day) {
        GridView grid = grid(home);
        grid.performItemClick(grid.getChildAt(cell(grid, day)), cell(grid, day), 0);
    }

    /** The colour a day's cell shows: its mark or highlight, 0 when it has neither. */
    private static int colour(HomeActivity home, LocalDate day) {
        GridView grid = grid(home);
        Drawable background = grid.getChildAt(cell(grid, day)).getBackground();
        // A plain colour drawable gives its colour and a gradient drawable its default colour. Any
        // other background counts as 0, which equals neither constant.
        if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
        if (background instanceof GradientDrawable) return ((GradientDrawable) background).getColor().getDefaultColor();
        return 0;
    }
}
