package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.DebitCardDetailsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardLostStolenActivity;
import com.belsavik.mobilebenefits.activity.DebitCardsActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebitCardJobsTest extends StandInTestBase {

    /** Profile, Debit card: the list, the card's details, then reporting it lost or stolen, once only. */
    @Test
    public void listDetailsAndReportLostStolen() {
        Activity details = openCardDetails();
        tap(details, "Report Lost or Stolen");
        Activity lost = next(details, DebitCardLostStolenActivity.class);
        waitForText(lost, "12 Harbor Street\nPortland,  ME 04101");
        tap(lost, "Submit");
        tapInDialog("Yes");
        waitFor(lost::isFinishing);
        assertEquals("Card x4821 was closed. A new card will be mailed to you.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            assertEquals("Lost/Stolen", server.data.users.get("alice").card("c1").status);
        }

        // Reported again from the details still shown: the server refuses, and the app says so instead of closing the screen.
        tap(details, "Report Lost or Stolen");
        Activity again = next(details, DebitCardLostStolenActivity.class);
        waitForText(again, "12 Harbor Street\nPortland,  ME 04101");
        tap(again, "Submit");
        tapInDialog("Yes");
        waitFor(() -> dialogTexts().contains("This card can't be reported again."));
        assertFalse(again.isFinishing());
    }

    /** The lost/stolen screen left while its report is sent: the report goes through, and the app goes on. */
    @Test
    public void reportLostStolenLeftWhileSending() {
        Activity details = openCardDetails();
        tap(details, "Report Lost or Stolen");
        ActivityController<DebitCardLostStolenActivity> lost = Robolectric.buildActivity(DebitCardLostStolenActivity.class, nextStarted(details)).setup();
        waitForText(lost.get(), "12 Harbor Street\nPortland,  ME 04101");
        // The server answers no request while its data is held, so the report is still being sent when the screen goes.
        synchronized (server.data) {
            tap(lost.get(), "Submit");
            tapInDialog("Yes");
            lost.pause().stop().destroy();
        }
        // Requests are answered in turn: the screen opened again shows its details after the report's answer came.
        tap(details, "Report Lost or Stolen");
        waitForText(next(details, DebitCardLostStolenActivity.class), "12 Harbor Street\nPortland,  ME 04101");
        synchronized (server.data) {
            assertEquals("Lost/Stolen", server.data.users.get("alice").card("c1").status);
        }
    }

    /** Logs alice in and opens her card's details from Profile, Debit card. */
    private Activity openCardDetails() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        Activity profile = openProfile(home);
        profile.findViewById(R.id.button_profile_debitcard).performClick();
        Activity cards = next(profile, DebitCardsActivity.class);
        waitForText(cards, "ALICE MORENO");
        tap(cards, "x4821");
        Activity details = next(cards, DebitCardDetailsActivity.class);
        waitForText(details, "2027-12-31");
        return details;
    }
}
