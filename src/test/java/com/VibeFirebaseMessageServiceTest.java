package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages and a new push token. */
public class VibeFirebaseMessageServiceTest extends StubServerTest {

    private final VibeFirebaseMessageService service =
            Robolectric.buildService(VibeFirebaseMessageService.class).create().get();

    @Test
    public void messagePostsANotificationWhoseTapStartsTheAppOnTheRecord() throws Exception {
        Bundle message = new Bundle();
        message.putString("module_name", "Accounts");
        message.putString("recordid", "1");
        message.putString("notification_id", "7");
        message.putString("notification_content", "Account Acme assigned to you");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(34447);
        assertEquals(CRMApplication.Companion.getMODULE_EVENT_CHANNEL_ID(), posted.getChannelId());
        assertEquals("Account Acme assigned to you", shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());

        storeCredentials();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        Intent[] home = new Intent[1];
        TestSupport.waitFor(() -> (home[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
        assertEquals("Accounts", home[0].getStringExtra("moduleName"));
        assertEquals("1", home[0].getStringExtra("recordId"));
        assertEquals("7", home[0].getStringExtra("notificationId"));

        message.putString("module_name", "Calendar");
        message.putString("recordid", "2");
        message.putString("notification_id", "8");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(CRMApplication.Companion.getCALENDAR_EVENT_CHANNEL_ID(),
                shadowOf(manager).getNotification(34448).getChannelId());
        // each notification's tap keeps its own record
        assertEquals("1", shadowOf(shadowOf(manager).getNotification(34447).contentIntent).getSavedIntent()
                .getStringExtra("recordId"));

        // ids grow past five digits
        message.putString("notification_id", "123456");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(3, shadowOf(manager).size());
    }

    @Test
    public void newTokenLogsInFromStoredCredentialsAndRegistersIt() throws Exception {
        // What a device does at the process start: the manifest's providers (WorkManager's start-up)
        // and the application's process name, which Robolectric leaves unset.
        Context app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.smackcoders.suitefree.androidx-startup");
        storeCredentials();
        ModelsKt.setUserURL(""); // a fresh process woken by the push service: nobody has logged in

        service.onNewToken("device-token-1");
        JSONObject admin = server.data().getJSONArray("users").getJSONObject(0);
        TestSupport.waitFor(() -> "device-token-1".equals(admin.optString("notifytoken")));

        // a refused login is the work's failure, not its success
        admin.put("password", "changed");
        service.onNewToken("device-token-2");
        TestSupport.waitFor(() -> states().contains(WorkInfo.State.FAILED));
    }

    private List<WorkInfo.State> states() {
        try {
            List<WorkInfo.State> states = new ArrayList<>();
            for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag(SendNotificationTokenWorker.class.getName()).get()) {
                states.add(work.getState());
            }
            return states;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
