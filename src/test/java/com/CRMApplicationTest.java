/*
 * Robolectric starts the application class named in the manifest. The test checks that this class
 * is CRMApplication and that the notification manager then holds both channels named by the
 * companion's ID getters, with their display names.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application named in the manifest creates its two notification channels at start. */
@RunWith(RobolectricTestRunner.class)
public class CRMApplicationTest {

    @Test
    public void startCreatesBothNotificationChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CRMApplication);
        // Runs any work the start queued on the main looper before the channels are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Calendar events",
                manager.getNotificationChannel(CRMApplication.Companion.getCALENDAR_EVENT_CHANNEL_ID()).getName().toString());
        assertEquals("Record updates",
                manager.getNotificationChannel(CRMApplication.Companion.getMODULE_EVENT_CHANNEL_ID()).getName().toString());
    }
}
