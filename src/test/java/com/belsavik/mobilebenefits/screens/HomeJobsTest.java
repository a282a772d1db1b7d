/*
 * Tests the home screen built from the test server's data. It covers the items home lists and the
 * screen each kind opens, what changes when server flags remove items or the balance drops to
 * zero, and the bottom navigation's entries. Each test logs in, then taps by visible text and
 * follows the started activities. Home stays open behind them, so later taps go to it directly.
 * Flags are changed under a lock on the server data, and a trip to another screen and back makes
 * home load them again.
 */
package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import android.content.Intent;

import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.PostLoginResourcesActivity;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ChartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends StandInTestBase {

    /** Home shows the server's accounts, quick links and tasks; each kind of item opens its screen. */
    @Test
    public void homeShowsAccountsQuickLinksAndTasksAndOpensEachKind() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        List<String> texts = visibleTexts(home);
        // Passing the texts as the failure message shows everything visible when an expected item
        // is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Health Care FSA", "$1,250.00", "File a claim", "Expenses",
                "1 claim needs a receipt", "Spending by category")));

        tap(home, "$1,250.00");
        ScreenActivity account = next(home, ScreenActivity.class);
        waitForText(account, "Statement");

        tap(home, "Expenses");
        ResourceDetailActivity dashboard = next(home, ResourceDetailActivity.class);
        waitForText(dashboard, "City Vision Care");

        tap(home, "1 claim needs a receipt");
        ClaimsRequiringReceiptsActivity task = next(home, ClaimsRequiringReceiptsActivity.class);
        waitFor(() -> visibleTexts(task).toString().contains("A receipt is needed"));

        tap(home, "Spending by category");
        ChartActivity chart = next(home, ChartActivity.class);
        // The chart arrives as a fragment placed after the activity starts, so the test waits for
        // it rather than checking at once.
        waitFor(() -> chart.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChartFragment);

        tap(home, "File a claim");
        ScreenActivity claim = next(home, ScreenActivity.class);
        waitForText(claim, "Pay from *");

        // With no balance left, the same quick link shows the server's message instead.
        synchronized (server.data) {
            // With zero cents left, the account row and the quick link reflect this the next time
            // home loads.
            server.data.users.get("alice").account("fsa").balance = 0;
        }
        back(claim, home);
        // Home reloads on return, so it now shows $0.00.
        waitForText(home, "$0.00");
        tap(home, "File a claim");
        waitFor(() -> dialogTexts().contains("Your Health Care FSA has no available balance to claim."));
        // Instead of opening the form, the link shows the server's message in a dialog and starts
        // nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A home screen without a Documents item still shows; the profile's Documents then opens an empty screen. */
    @Test
    public void homeWithoutDocumentsItem() {
        synchronized (server.data) {
            server.data.users.get("alice").noDocuments = true;
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        waitForText(home, "Health Care FSA");

        ProfileActivity profile = openProfile(home);
        // The button is clicked by its view id rather than by its text.
        profile.findViewById(R.id.button_profile_documents).performClick();
        ScreenActivity documents = next(profile, ScreenActivity.class);
        // The screen stays open even though home gave no Documents item.
        assertFalse(documents.isFinishing());
    }

    /** Home without the investment portal's logout link: the investments link shows, and so does the portal link alone. */
    @Test
    public void homeWithoutInvestmentPortalLogout() {
        synchronized (server.data) {
            server.data.portalLogoutLink = false;
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        waitForText(home, "Investments");

        synchronized (server.data) {
            // This flag is changed after home has loaded, so it takes effect only when home loads
            // again.
            server.data.investmentsDashboardLink = false;
        }
        tap(home, "Expenses");
        // Opening Expenses and coming back makes home reload with both links now off.
        back(next(home, ResourceDetailActivity.class), home);
        waitForText(home, "Investment portal");
    }

    /** The bottom navigation's Home and Profile, and the resources and website entries the home screen's settings add. */
    @Test
    public void bottomNavigationHomeProfileAndExtraEntries() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        // The order is exact: Home and Profile come first, then the two entries the settings add.
        assertEquals(List.of("Home", "Profile", "Resources", "Benefits website"), navEntries(home));

        navTap(home, "Profile");
        ProfileActivity profile = next(home, ProfileActivity.class);
        waitForText(profile, "Alice Moreno");
        navTap(profile, "Home");
        // Home, tapped from another screen, starts the home activity with CLEAR_TOP set, which
        // returns to the existing one rather than stacking a copy.
        Intent back = nextStarted(profile);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        navTap(home, "Resources");
        PostLoginResourcesActivity resources = next(home, PostLoginResourcesActivity.class);
        assertEquals("https://127.0.0.1:" + server.port() + "/consumer/Resources", resources.getIntent().getDataString());
        // Waits for the resources screen to list more than two texts.
        waitFor(() -> visibleTexts(resources).size() > 2);

        navTap(home, "Benefits website");
        // The external link first shows the leave-the-app warning; OK then starts a VIEW intent
        // for the server's benefits page.
        waitFor(() -> dialogTexts().containsAll(List.of("Benefits website", "You are about to leave the app and open an external website. Continue?")));
        tapInDialog("OK");
        Intent browser = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:" + server.port() + "/productinstance/Pages/Benefits", browser.getDataString());
    }
}
