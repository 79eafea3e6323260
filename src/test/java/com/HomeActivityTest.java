/*
 * Walks the home screen's bottom tabs and two of its handlers. The calendar shows first, the
 * modules and profile tabs swap the fragment in the main container, and the notifications tab
 * shows the pro alert instead. Support opens a web page through a view intent. Confirming logout
 * clears the stored credentials, starts the login screen and finishes home.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen, its tabs, and its support and logout handlers. */
public class HomeActivityTest extends StubServerTest {

    @Test
    public void calendarFirstThenTabsProAlertSupportAndLogout() {
        HomeActivity home = loggedInHome();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof CalendarFragment);

        home.findViewById(R.id.action_modules).performClick();
        // A wait whose condition is already true only lets queued main-thread work run, here the
        // fragment swap after the tap.
        TestSupport.waitFor(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ModulesFragment);

        home.findViewById(R.id.action_notifications).performClick();
        TestSupport.waitFor(() -> true);
        AlertDialog proAlert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) proAlert.findViewById(android.R.id.message)).getText().toString().startsWith("Push notification feature"));
        // The alert is dismissed so that the later latest-dialog lookup finds the logout
        // confirmation and not this alert.
        proAlert.dismiss();

        home.findViewById(R.id.action_profile).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ProfileFragment);

        home.support(null);
        Intent support = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://www.crm-vendor.example/support", support.getDataString());

        home.logout(null);
        TestSupport.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.smackcoders.suitefree.credentials", 0);
        assertNull(stored.getString("username", null));
        assertNull(stored.getString("password", null));
        assertNull(stored.getString("url", null));
        assertNull(stored.getString("token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
