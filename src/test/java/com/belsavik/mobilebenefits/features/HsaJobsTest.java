/*
 * Checks three HSA flows against the server: choosing accounts for a transfer, the same screen
 * recreated while its request is held back, and the investments portal web page. The first test
 * computes the contribution room itself from alice's transactions and expects the screen to show
 * the same figure. It checks the form's intent without launching it. The portal test reads the
 * bearer token from the web view's request headers and asks the server's data whether it is a
 * valid consumer token for alice. The class runs with ShadowRealTabHost and its ShadowRealTabSpec
 * as shadows.
 */
package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.HsaInvestmentsActivity;
import com.belsavik.mobilebenefits.activity.HsaTransactionAccountsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import stubdevice.ShadowRealTabHost;
import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class})
public class HsaJobsTest extends StandInTestBase {

    /** Home, Move HSA money: distribution first, then contribution; Next opens that transfer's form. */
    @Test
    public void chooseAccounts() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Move HSA money");
        HsaTransactionAccountsActivity accounts = next(home, HsaTransactionAccountsActivity.class);
        waitForText(accounts, "Money usually arrives in 1 to 2 business days.");
        assertTrue(visibleTexts(accounts).containsAll(List.of("From account:", "Health Savings Account", "To account:", "Checking x6789")));
        TabHost tabs = accounts.findViewById(R.id.tabhost_hsatransactionaccounts);
        // Index 1 selects the second tab, contribution.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        // Mirrors the room the screen should show: start at 415000 hundredths and subtract every
        // positive transaction dated this year; withdrawals and earlier years do not count. For
        // example, a single 100000 deposit this year leaves 315000, shown as "$3,150.00".
        long room = 415000;
        synchronized (server.data) {
            for (Data.Txn t : server.data.users.get("alice").account("hsa").transactions) {
                room -= t.amount > 0 && t.date.getYear() == LocalDate.now().getYear() ? t.amount : 0;
            }
        }
        waitForText(accounts, String.format(Locale.US, "You can still contribute $%,.2f this year.", room / 100.0));
        assertTrue(accounts.findViewById(R.id.button_hsatransactionaccounts_next).isEnabled());
        accounts.findViewById(R.id.button_hsatransactionaccounts_next).performClick();
        // The started intent is read instead of opening the form, so only its target class and URL
        // are checked. The URL names the bank as source and the HSA as destination.
        Intent form = shadowOf(accounts).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("https://127.0.0.1:8443/consumer/Hsa/Contribution/Form?fromAccountType=Bank&fromAccountId=bank&toAccountType=HSA&toAccountId=hsa",
                form.getDataString());
    }

    /** Move HSA money, turned while the accounts still load: the turned screen loads and shows them. */
    @Test
    public void chooseAccountsTurnedWhileLoading() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Move HSA money");
        ActivityController<HsaTransactionAccountsActivity> accounts;
        // The server answers no request while its data is held, so the accounts are still loading when the screen turns.
        synchronized (server.data) {
            // The screen is set up and recreated while the lock is held. The turned instance, not
            // the first, must therefore complete the load once the lock is released.
            accounts = Robolectric.buildActivity(HsaTransactionAccountsActivity.class, nextStarted(home)).setup();
            accounts.recreate();
        }
        waitForText(accounts.get(), "Money usually arrives in 1 to 2 business days.");
    }

    /** Investments, View portfolio online: the portal page, opened with the user's consumer token; turned, back still leaves it. */
    @Test
    public void investmentsPortal() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Investments");
        InvestmentsDashboardActivity dashboard = next(home, InvestmentsDashboardActivity.class);
        tap(dashboard, "VIEW PORTFOLIO ONLINE");
        HsaInvestmentsActivity portal = next(dashboard, HsaInvestmentsActivity.class);
        // The view may be absent at first, so it is checked for null before its loaded URL is
        // read.
        waitFor(() -> portal.findViewById(R.id.webview_hsainvestments) != null
                && shadowOf((WebView) portal.findViewById(R.id.webview_hsainvestments)).getLastLoadedUrl() != null);
        WebView web = portal.findViewById(R.id.webview_hsainvestments);
        assertEquals("https://127.0.0.1:8443/consumer/Investments/Portal", shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        synchronized (server.data) {
            // The header has the form "Bearer " followed by the token. The prefix is cut off and
            // the rest is looked up as a consumer token, which must exist and belong to alice.
            Data.Token token = server.data.valid(headers.get("Authorization").substring("Bearer ".length()), Data.Kind.ConsumerToken);
            assertNotNull(headers.toString(), token);
            assertEquals("alice", token.user);
        }

        // A fresh instance built from the portal's intent is recreated, and back must still finish
        // it after the turn.
        HsaInvestmentsActivity turned = Robolectric.buildActivity(HsaInvestmentsActivity.class, portal.getIntent()).setup().recreate().get();
        turned.onBackPressed();
        assertTrue(turned.isFinishing());
    }
}
