/*
 * Tests the profile tab: what it shows for the logged-in user, its notification switch and links,
 * and log out with three outcomes. profile waits for the profile URL to end with the current token
 * before switching tabs. It remembers the activity in home, which the checks on started intents
 * and finishing read. confirmLogout clears recorded alert dialogs before and after confirming, so
 * only a dialog raised by the logout reply is seen later. A logout is made to fail by swapping the
 * shared static token in ModelsKt.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.TimeUnit;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The profile tab and its log out. */
public class ProfileFragmentTest extends StubServerTest {

    /**
     * Set by each profile call; the log out test replaces it with the activity built for the
     * second user.
     */
    private HomeActivity home;

    private View profile() {
        return profile(loggedInHome());
    }

    private View profile(HomeActivity home) {
        this.home = home;
        // as a user would, after the profile (fetched beside home's start) has come
        TestSupport.waitFor(() -> String.valueOf(ModelsKt.getProfileURL()).endsWith(ModelsKt.token));
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.action_profile);
        TestSupport.waitFor(() -> home.findViewById(R.id.profile_image) != null);
        // The root view of the profile image is the whole window, so later lookups by id find any
        // view of the tab.
        return home.findViewById(R.id.profile_image).getRootView();
    }

    /**
     * Throws if the id is missing or not a TextView.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileTabShowsTheUserTheAppAndItsLinks() throws Exception {
        // Changed before the home screen starts, so the profile fetch already returns the new
        // format.
        server.data().getJSONArray("users").getJSONObject(0).put("date_format", "d.m.Y");
        View root = profile();
        assertEquals("Administrator", text(root, R.id.name));
        assertEquals("v1.0", text(root, R.id.appversion));
        // The server's d.m.Y format is shown as the pattern dd.MM.yyyy.
        assertEquals("dd.MM.yyyy", text(root, R.id.date_format));
        assertEquals("FREE", text(root, R.id.appType));
        assertEquals(View.VISIBLE, root.findViewById(R.id.getPROApp).getVisibility());
        CircleImageView photo = root.findViewById(R.id.profile_image);
        // Picasso's dispatcher batches replies for 200 ms of the (Robolectric) clock.
        TestSupport.waitFor(() -> {
            // Each poll moves the paused main-looper clock forward 200 ms so a batched reply can
            // be delivered.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return photo.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(130, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        Switch notifications = root.findViewById(R.id.notification_switch);
        assertTrue(notifications.isChecked());
        // Turning notifications off in the free app opens a dialog offering the pro upgrade.
        notifications.performClick();
        assertFalse(notifications.isChecked());
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Upgrade to Pro") != null);

        // links and pages are parallel arrays: index i pairs a view with the page its tap should
        // open.
        int[] links = {R.id.contact_support, R.id.get_whitelabel, R.id.getPROApp};
        String[] pages = {"https://www.vendor.example/contact-us.html",
                "https://www.vendor.example/vtiger-mobile-branding.html", "market://details?id=com.example.suitepro"};
        for (int i = 0; i < links.length; i++) {
            root.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // of its own tap.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(pages[i], started.getDataString());
        }
    }

    @Test
    public void logoutConfirmedEndsTheSessionAndShowsLoginUnlessRefused() {
        View root = profile();
        String token = ModelsKt.token;
        // The server refuses a logout with this token.
        ModelsKt.token = "expired";
        confirmLogout(root);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Logout Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A failed logout leaves home open.
        assertFalse(home.isFinishing());

        // With the real token back, the second logout succeeds.
        ModelsKt.token = token;
        confirmLogout(root);
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The stored server url is removed from the credentials preferences.
        assertNull(RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.smackcoders.suitefree.credentials", 0).getString("url", null));


        // another user logs in on the same run: her own notification setting
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        ((EditText) login.findViewById(R.id.url)).setText(server.url());
        ((EditText) login.findViewById(R.id.username)).setText("sarah");
        ((EditText) login.findViewById(R.id.password)).setText("sarah1");
        // Emptied so the later wait can tell when the new user's settings have arrived.
        ModelsKt.setDateFormat("");
        TestSupport.viewWithText(login.getWindow().getDecorView(), "Login").performClick();
        TestSupport.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        // Waits both for the home screen's intent and for the new user's date format to be loaded.
        TestSupport.waitFor(() -> !ModelsKt.getDateFormat().isEmpty());
        // The new home screen is built from the intent the login started.
        root = profile(Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get());
        assertEquals("Sarah Miller", text(root, R.id.name));
        // The second user's notification setting is off, so it is read per user, not kept from the
        // previous session.
        assertFalse(((Switch) root.findViewById(R.id.notification_switch)).isChecked());
    }

    @Test
    public void logoutThatFailsAfterTheUserLeftLeavesTheAppRunning() throws Exception {
        loggedInHome();
        // A second home screen, the one the user leaves; the first stays alive.
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).setup();
        View root = profile(left.get());
        ModelsKt.token = "expired";
        Throwable[] crash = new Throwable[1];
        // Kept so the finally block can restore the process-wide handler.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // where a device ends the app
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            confirmLogout(root);
            TestSupport.waitFor(() -> true);
            // The activity is destroyed while the logout request may still be pending.
            left.pause().stop().destroy();
            // A "response" log line naming api=logout shows the reply arrived after the activity
            // was gone.
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("response").stream().anyMatch(r -> r.msg.contains("api=logout")));
            // Real-time sleep gives any background thread time to throw before the check.
            Thread.sleep(500);
            TestSupport.waitFor(() -> true);
            // No thread hit an uncaught exception while the late reply was handled.
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
    }

    private void confirmLogout(View root) {
        // Clears any earlier dialog so the lookup below returns the confirmation this click opens.
        ShadowAlertDialog.reset();
        root.findViewById(R.id.logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to logout?", shadowOf(confirm).getMessage().toString());
        // The positive button confirms and starts the logout request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Forgets the confirmation so callers waiting for a latest alert dialog only see one
        // raised by the reply.
        ShadowAlertDialog.reset();
    }
}
