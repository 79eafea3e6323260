package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Log in and session: jobs 1 to 4. */
public class LoginActivityTest extends StubServerTest {

    @Test
    public void typedLoginStoresSessionFetchesProfileAndShowsHome() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.url)).setText(server.url());
        ((EditText) activity.findViewById(R.id.username)).setText("admin");
        ((EditText) activity.findViewById(R.id.password)).setText("admin");
        TestSupport.viewWithText(activity.getWindow().getDecorView(), "Login").performClick();

        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.smackcoders.suitefree.credentials", 0);
        assertEquals(server.url(), stored.getString("url", null));
        assertEquals("admin", stored.getString("username", null));
        assertEquals(ModelsKt.token, stored.getString("token", null));
        assertEquals(server.url(), ModelsKt.getUserURL());
        TestSupport.waitFor(() -> "Administrator".equals(ModelsKt.fullName));
    }
}
