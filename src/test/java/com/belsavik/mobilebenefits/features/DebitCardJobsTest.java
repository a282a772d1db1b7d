package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.DebitCardDetailsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardLostStolenActivity;
import com.belsavik.mobilebenefits.activity.DebitCardsActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebitCardJobsTest extends StandInTestBase {

    /** Profile, Debit card: the list, the card's details, then reporting it lost or stolen. */
    @Test
    public void listDetailsAndReportLostStolen() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        Activity profile = openProfile(home);
        profile.findViewById(R.id.button_profile_debitcard).performClick();
        Activity cards = next(profile, DebitCardsActivity.class);
        waitForText(cards, "ALICE MORENO");
        tap(cards, "x4821");
        Activity details = next(cards, DebitCardDetailsActivity.class);
        waitForText(details, "2027-12-31");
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
    }
}
