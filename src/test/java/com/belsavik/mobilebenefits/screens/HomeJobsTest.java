package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ChartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends ScreenTestSupport {

    /** Job 1: home shows the server's accounts, quick links and tasks; each kind of item opens its screen. */
    @Test
    public void homeShowsAccountsQuickLinksAndTasksAndOpensEachKind() {
        HomeActivity home = login("alice", "Passw0rd!");
        List<String> texts = visibleTexts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Health Care FSA", "$1,250.00", "File a claim", "Expenses",
                "1 claim needs a receipt", "Spending by category")));

        tap(home, "$1,250.00");
        ScreenActivity account = follow(home, ScreenActivity.class);
        waitForText(account, "Statement");

        tap(home, "Expenses");
        ResourceDetailActivity dashboard = follow(home, ResourceDetailActivity.class);
        waitForText(dashboard, "City Vision Care");

        tap(home, "1 claim needs a receipt");
        ClaimsRequiringReceiptsActivity task = follow(home, ClaimsRequiringReceiptsActivity.class);
        waitFor(() -> visibleTexts(task).toString().contains("A receipt is needed"));

        tap(home, "Spending by category");
        ChartActivity chart = follow(home, ChartActivity.class);
        waitFor(() -> chart.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChartFragment);

        tap(home, "File a claim");
        ScreenActivity claim = follow(home, ScreenActivity.class);
        waitForText(claim, "Pay from *");

        // With no balance left, the same quick link shows the server's message instead.
        synchronized (server.data) {
            server.data.users.get("alice").account("fsa").balance = 0;
        }
        back(claim, home);
        waitForText(home, "$0.00");
        tap(home, "File a claim");
        assertTrue(texts(dialog(home)).contains("Your Health Care FSA has no available balance to claim."));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
