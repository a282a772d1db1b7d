package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTestSupport {

    /** Job 2: a screen opened from a link, a link inside it to another screen, and back to a refreshed screen. */
    @Test
    public void linkToScreenAndBackReloads() {
        HomeActivity home = login("alice", "Passw0rd!");
        tap(home, "$1,250.00");
        ScreenActivity account = follow(home, ScreenActivity.class);
        waitForText(account, "Green Valley Pharmacy");
        assertEquals("Health Care FSA", account.getTitle().toString());

        scrollTo(account, "File a claim");
        tap(account, "File a claim");
        ScreenActivity claim = follow(account, ScreenActivity.class);
        waitForText(claim, "Pay from *");
        assertEquals("File a claim", claim.getTitle().toString());

        // Meanwhile the balance changes on the server: back on the account it shows the new one.
        synchronized (server.data) {
            server.data.users.get("alice").account("fsa").balance = 99900;
        }
        back(claim, account);
        waitForText(account, "$999.00");
        assertTrue(visibleTexts(account).contains("Available balance"));
    }
}
