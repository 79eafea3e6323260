/*
 * Checks the ad shown two ways: as a dialog fragment that home adds after a delay, and as the
 * CreateAd activity. flipAndOpenLink is shared by both tests: it checks that the ViewFlipper
 * advances one page after three seconds on the main looper, taps the ad and returns the link of
 * the view intent it started; each test then checks its own close button.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ad dialog home shows after its delay, and CreateAd, the same ad as a screen. Robolectric
 * marks windows visible only with native graphics; a ViewFlipper flips only in a visible window.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowAdFragmentTest extends StubServerTest {

    /** Flips the ad's pages, then opens its link; returns the page started. */
    private String flipAndOpenLink(Activity activity, View ad) {
        ViewFlipper pages = ad.findViewById(R.id.adFliper);
        assertEquals(0, pages.getDisplayedChild());
        // Advancing the main looper three seconds moves the flipper from page 0 to page 1; this
        // only happens in a visible window.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(1, pages.getDisplayedChild());
        ad.findViewById(R.id.notification_layout).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void homeShowsTheAdAfterItsDelayAndItsCloseDismissesIt() {
        HomeActivity home = loggedInHome();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment"));
        // Advancing the main looper 80 seconds passes home's delay, after which the ad fragment is
        // found by its tag with its dialog showing.
        ShadowLooper.idleMainLooper(80000, TimeUnit.MILLISECONDS);
        ShowAdFragment ad = (ShowAdFragment) home.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
        assertTrue(ad.getDialog().isShowing());
        assertEquals("market://details?id=com.example.suitepro", flipAndOpenLink(home, ad.requireView()));

        ad.requireView().findViewById(R.id.close).performClick();
        // The close click's removal runs on the main looper, so it is idled before checking the
        // tag is gone.
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment"));
    }

    @Test
    public void createAdShowsTheSameAdAsAScreen() {
        CreateAd screen = Robolectric.buildActivity(CreateAd.class).setup().get();
        assertEquals("market://details?id=com.example.suitepro",
                flipAndOpenLink(screen, screen.getWindow().getDecorView()));
        screen.findViewById(R.id.close).performClick();
        // As an activity, the ad's close button finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
