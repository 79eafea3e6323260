package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tests of the app against the CRM server stand-in, on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    protected CrmStubServer server;

    @Before
    public void startServer() throws Exception {
        server = CrmStubServer.start(0);
        // A phone's screen: no view takes focus until it is touched.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores admin's credentials as a login does. */
    protected void storeCredentials() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.smackcoders.suitefree.credentials", 0).edit()
                .putString("url", server.url()).putString("username", "admin").putString("password", "admin").commit();
    }

    /** The app started from its launcher with stored credentials: it logs in and shows home. */
    protected HomeActivity loggedInHome() {
        storeCredentials();
        ModelsKt.setDateFormat("");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        // The profile arrives a moment after home shows, as a user sees it; its date format comes last.
        TestSupport.waitFor(() -> !ModelsKt.getDateFormat().isEmpty());
        return home;
    }
}
