/*
 * Drives the Modules tab of a logged-in home screen against the test server. It checks the module
 * rows and their icons, then changes the server's menu data and pulls to refresh so the renamed
 * section appears. It also taps two toolbar items that each raise a pro-version dialog, and
 * finally taps the Accounts row and waits for its records to load.
 */
package com;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Modules tab. */
public class ModulesFragmentTest extends StubServerTest {

    @Test
    public void modulesTabListsSectionsRefreshesShowsProAlertsAndOpensAModule() throws Exception {
        HomeActivity home = loggedInHome();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.action_modules);
        View root = home.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Accounts") != null);
        assertNotNull(TestSupport.viewWithText(root, "Sales"));
        // The label's parent is the whole row, which also holds the module's image view.
        View accounts = (View) TestSupport.viewWithText(root, "Accounts").getParent();
        assertNotNull(((ImageView) accounts.findViewById(R.id.module_imageview)).getDrawable());

        // The first "Main" menu entry gets a new section name on the server only, so "Selling" can
        // appear only if the pull to refresh fetches the menu again.
        server.data().getJSONObject("menu").getJSONArray("Main").getJSONObject(0).put("section", "Selling");
        TestSupport.pullToRefresh(home.findViewById(R.id.event_refresh));
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Selling") != null);

        Toolbar toolbar = home.findViewById(R.id.modules_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.gloabl_search, 0);
        // Each toolbar action is checked against the most recent dialog, so the second assertion
        // sees the forecast dialog and not the search one.
        assertNotNull(TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Search for record in all modules. Available only in pro version"));
        toolbar.getMenu().performIdentifierAction(R.id.forecast, 0);
        assertNotNull(TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "List all upcoming opporunities for recent three months. Available only in pro version"));

        ((View) TestSupport.viewWithText(root, "Accounts").getParent()).performClick();
        // A record only the Accounts module lists appearing shows that the row's click opened that
        // module's records.
        TestSupport.waitFor(() -> TestSupport.viewWithText(root, "Acme Corp") != null);
    }
}
