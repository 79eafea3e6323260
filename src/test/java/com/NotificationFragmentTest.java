/*
 * Puts a NotificationFragment straight into home's main container and waits for the server's
 * notifications to load into "Today" and "Earlier" sections. It checks that tapping a row starts
 * an activity carrying the record id, module name and notification id. It also checks that mark
 * all as read leaves the empty-list view showing.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

/** The notifications list, which this edition never starts: put in home's container. */
public class NotificationFragmentTest extends StubServerTest {

    @Test
    public void sectionsOpenARecordAndMarkAllAsRead() {
        HomeActivity home = loggedInHome();
        View root = home.getWindow().getDecorView();
        // Replacing the container swaps out whichever tab home was showing.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, new NotificationFragment()).commit();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Earlier") != null);
        assertNotNull(TestSupport.viewWithText(root, "Today"));
        assertNotNull(TestSupport.viewWithText(root, "admin Updated the Calls"));
        assertNotNull(TestSupport.viewWithText(root, "admin Updated the Contacts"));

        ((View) TestSupport.viewWithText(root, "sarah Updated the Quotes").getParent()).performClick();
        // Robolectric records the started intent instead of launching it, so its extras can be
        // read directly.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("401", opened.getStringExtra("recordId"));
        assertEquals("Quotes", opened.getStringExtra("moduleName"));
        assertEquals("2", opened.getStringExtra("notificationId"));

        ((Toolbar) home.findViewById(R.id.notification_toolbar)).getMenu().performIdentifierAction(R.id.mark_all_as_read, 0);
        // The empty view shows once the server has handled the mark-all request, and the section
        // headers are gone with the rows.
        TestSupport.waitFor(() -> home.findViewById(R.id.no_notification).getVisibility() == View.VISIBLE);
        assertEquals(null, TestSupport.viewWithText(root, "Today"));
    }
}
