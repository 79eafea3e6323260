/*
 * The start (README): stands in for a device. Starts the CRM server stand-in on 127.0.0.1, then the
 * manifest's launcher activity under Robolectric, types the server URL, user name and password of
 * start.properties into the login form as a user would and taps Login; waits (a minute at most)
 * until the login has led somewhere and the screens it starts have come to rest; then prints the
 * texts the screen shows and saves a picture of it to target/start/screen.png. Run by the README's
 * start command; not a test (surefire runs it only when named).
 */
package com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Start.class.getResourceAsStream("/start.properties")) {
            settings.load(in);
        }
        CrmStubServer server = CrmStubServer.start(Integer.parseInt(settings.getProperty("port")));
        System.out.println("CRM server stand-in at " + server.url());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((EditText) screen.findViewById(R.id.url)).setText(server.url());
        ((EditText) screen.findViewById(R.id.username)).setText(settings.getProperty("user"));
        ((EditText) screen.findViewById(R.id.password)).setText(settings.getProperty("password"));
        TestSupport.viewWithText(screen.getWindow().getDecorView(), "Login").performClick();

        // The login leads somewhere: the next screen starts, or the form comes back with the refusal.
        View form = screen.findViewById(R.id.login_form);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && shadowOf(app).peekNextStartedActivity() == null && !form.isShown(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Each screen the app starts is started in turn, until it rests.
        for (long rest = System.currentTimeMillis() + 3000; System.currentTimeMillis() < rest; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                rest = System.currentTimeMillis() + 3000;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
