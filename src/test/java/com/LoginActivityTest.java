/*
 * Covers logging in and keeping a session. A typed login stores the session and opens home, and a
 * profile fetch that fails after login must not crash the app. Blank or wrong credentials keep the
 * form, stored credentials log in without typing, and the demo button fills the form. A record
 * screen opened without a session logs in again. Session state lives both in the shared
 * preferences file and in ModelsKt's static fields, so some tests clear those fields to force the
 * stored path.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Log in and session. */
public class LoginActivityTest extends StubServerTest {

    @Test
    public void typedLoginStoresSessionFetchesProfileAndShowsHome() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.url)).setText(server.url());
        ((EditText) activity.findViewById(R.id.username)).setText("admin");
        ((EditText) activity.findViewById(R.id.password)).setText("admin");
        TestSupport.viewWithText(activity.getWindow().getDecorView(), "Login").performClick();

        // A one-element array lets the lambda hand the started intent out of the wait.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
        // Back from home leaves the app: the login screen would log in again and reopen home.
        assertTrue(activity.isFinishing());
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.smackcoders.suitefree.credentials", 0);
        assertEquals(server.url(), stored.getString("url", null));
        assertEquals("admin", stored.getString("username", null));
        // The token in memory matches the stored one. The full name comes later from the separate
        // profile fetch, so it is waited for.
        assertEquals(ModelsKt.token, stored.getString("token", null));
        assertEquals(server.url(), ModelsKt.getUserURL());
        TestSupport.waitFor(() -> "Administrator".equals(ModelsKt.fullName));
    }

    @Test
    public void profileThatFailsAfterTheLoginLeavesTheAppRunning() throws Exception {
        // Removing a field from the first user's profile makes handling the profile reply fail
        // after the login itself has succeeded.
        server.data().getJSONArray("users").getJSONObject(0).remove("user_currency");
        Throwable[] crash = new Throwable[1];
        // The device's handler is saved so that the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // where a device ends the app
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.url)).setText(server.url());
            ((EditText) activity.findViewById(R.id.username)).setText("admin");
            ((EditText) activity.findViewById(R.id.password)).setText("admin");
            TestSupport.viewWithText(activity.getWindow().getDecorView(), "Login").performClick();
            // The wait ends once the profile reply has been logged, and the pause after it gives
            // that reply's handling time to throw if it would.
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("response").stream().anyMatch(r -> r.msg.contains("api=profile")));
            Thread.sleep(500);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
    }

    @Test
    public void blankFieldOrWrongPasswordIsRefusedAndTheFormComesBack() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ((EditText) activity.findViewById(R.id.url)).setText(server.url());
        ((EditText) activity.findViewById(R.id.username)).setText("admin");
        // With the password blank the login is refused at once with a toast.
        TestSupport.viewWithText(root, "Login").performClick();
        assertEquals("Check your credentials", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        TestSupport.viewWithText(root, "Login").performClick();
        // The wrong password is refused only after a server round trip, so the test waits for the
        // second toast.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Please check your username and password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithStoredCredentialsLogsInWithoutTyping() {
        // With the in-memory session cleared, the URL and token checked afterwards must come back
        // from the stored credentials.
        ModelsKt.token = null;
        ModelsKt.setUserURL("");
        loggedInHome();
        assertEquals(server.url(), ModelsKt.getUserURL());
        assertEquals(ModelsKt.token, RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.smackcoders.suitefree.credentials", 0).getString("token", null));
    }

    @Test
    public void demoFillsTheFormAndSupportOpensItsPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestSupport.viewWithText(root, "Try the demo").performClick();
        assertEquals("https://services.examplesoft.example/graphql/suitecrm",
                ((EditText) activity.findViewById(R.id.url)).getText().toString());
        assertEquals("admin", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("admin", ((EditText) activity.findViewById(R.id.password)).getText().toString());

        TestSupport.viewWithText(root, "Contact support").performClick();
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://www.examplesoft.example/contact-us.html", support.getDataString());
    }

    @Test
    public void recordOpenedWithNoSessionLogsInAgainFromStoredCredentials() {
        // The stored token is replaced with an expired one and the in-memory session is cleared,
        // so the record screen cannot use either as it stands.
        storeCredentials();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.smackcoders.suitefree.credentials", 0).edit()
                .putString("token", "expired").commit();
        ModelsKt.token = null;
        ModelsKt.setUserURL("");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecordDetailsActivity.class)
                .putExtra("moduleName", "Accounts").putExtra("recordId", "1");
        RecordDetailsActivity activity = Robolectric.buildActivity(RecordDetailsActivity.class, open).setup().get();
        // The record still loads, which shows the screen logged in again from the stored
        // credentials.
        TestSupport.waitFor(() -> TestSupport.viewWithText(activity.getWindow().getDecorView(), "Acme Corp") != null);
        assertEquals(server.url(), ModelsKt.getUserURL());

        // its one answer is the login's outcome
        List<String> answers = new ArrayList<>();
        // refillModels reports through its callback, which returns Unit because it is a Kotlin
        // function type.
        UtilsKt.refillModels(activity, answer -> {
            answers.add(answer);
            return Unit.INSTANCE;
        });
        TestSupport.waitFor(() -> !answers.isEmpty());
        // The list must hold a single null, so the callback ran exactly once.
        assertEquals(Collections.singletonList(null), answers);
    }
}
