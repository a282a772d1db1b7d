/*
 * Exercises the investments screens against alice's funds f1 to f3, whose balances total 250000
 * hundredths, the $2,500.00 on the dashboard. Most tests reach their screen through openDashboard
 * or manage, change percentages, then read fund balances and elections under the server's lock.
 * Realign moves balances only. Realign-and-update sends new elections, which the server holds
 * pending until the disclaimer is accepted through accept. The RecyclerView helper scrolls and
 * re-lays the list so each row's field exists before it is typed into.
 */
package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestLearnMoreActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestSettingsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignAndUpdateActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class InvestmentJobsTest extends StandInTestBase {

    /**
     * Logs alice in and waits for the dashboard's election heading, so callers receive it already
     * loaded.
     */
    private InvestmentsDashboardActivity openDashboard() {
        Activity home = loginAs("alice", "Passw0rd!");
        tap(home, "Investments");
        InvestmentsDashboardActivity dashboard = next(home, InvestmentsDashboardActivity.class);
        waitForText(dashboard, "How new money is invested");
        return dashboard;
    }

    /** Home, Investments: balances, elections and portfolio; a fund opens its details. */
    @Test
    public void dashboard() {
        InvestmentsDashboardActivity dashboard = openDashboard();
        assertTrue(visibleTexts(dashboard).toString(), visibleTexts(dashboard).containsAll(List.of("$2,500.00", "VIEW PORTFOLIO ONLINE",
                "Manage investments", "$3,400.00", "$2,000.00", "CHANGE AUTO-INVEST", "Total Stock Market Index", "60%", "TSMX",
                "$1,500.00", "60% of investments", "Investments are not FDIC insured and may lose value. About the custodian")));
        // A fund's ticker opens its details: TBMX shows the bond fund with its $750.00 balance and
        // 30% share.
        tap(dashboard, "TBMX");
        ScreenActivity fund = next(dashboard, ScreenActivity.class);
        waitForText(fund, "$750.00");
        assertTrue(visibleTexts(fund).containsAll(List.of("Total Bond Market Index", "Your balance", "Share of new money", "30%")));
    }

    /** Manage investments, Realign: new percentages per fund; Next only at a 100% total; the disclaimer applies them. */
    @Test
    public void realign() {
        InvestmentsRealignActivity realign = manage("Realign investments", InvestmentsRealignActivity.class);
        waitForText(realign, "100%");
        assertTrue(realign.findViewById(R.id.button_investmentsrealign_next).isEnabled());

        // 101 is over the limit, so Save must stay disabled. The next call, with null, retypes the
        // same open field as 50.
        enterPercentage(realign, "Total Stock Market Index", "101");
        assertFalse(realign.findViewById(R.id.button_investmentsrealignenternewpercentage_save).isEnabled());
        enterPercentage(realign, null, "50");
        tap(realign, "Save");
        // Stock at 50 with the others unchanged gives 90%. Next stays off until the bond fund's 30
        // becomes 40, for 100%.
        waitForText(realign, "90%");
        // After saving, the first visible text shows the entry screen is back.
        assertEquals("Realign investments", visibleTexts(realign).get(0));
        assertFalse(realign.findViewById(R.id.button_investmentsrealign_next).isEnabled());
        enterPercentage(realign, "Total Bond Market Index", "40");
        tap(realign, "Save");
        waitForText(realign, "100%");

        tap(realign, "Next");
        accept(next(realign, AcceptDocumentActivity.class));
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            // Realign moves money but not elections. The 250000 total split 50/40/10 gives 125000,
            // 100000 and 25000, while f1's election stays 60.
            assertEquals(List.of(125000L, 100000L, 25000L), List.of(alice.fund("f1").balance, alice.fund("f2").balance, alice.fund("f3").balance));
            assertEquals(60, alice.fund("f1").election);
        }
    }

    /** Manage investments, Realign and update: the elections shown; Submit only at a 100% total; the typed elections are sent and applied. */
    @Test
    public void realignAndUpdate() {
        // Elections become 50, f2's unchanged 30, and 20 before the screen opens, so the first row
        // must show 50.
        synchronized (server.data) {
            server.data.users.get("alice").fund("f1").election = 50;
            server.data.users.get("alice").fund("f3").election = 20;
        }
        InvestmentsRealignAndUpdateActivity update = manage("Realign and update elections", InvestmentsRealignAndUpdateActivity.class);
        waitForText(update, "Total Stock Market Index");
        RecyclerView rows = update.findViewById(R.id.recyclerview_investmentsrealignandupdate_updateelections);
        EditText first = percentageField(rows, 0);
        assertEquals("50", first.getText().toString());
        type(update, first, "40");
        touch(update);
        // Lowering the first row to 40 gives 40 + 30 + 20 = 90%, so Submit is off.
        waitForText(update, "90%");
        assertFalse(update.findViewById(R.id.button_investmentsrealignandupdate_submit).isEnabled());
        // Rows are set in order to 25, 25 and 50, each scrolled into view first, for 100%.
        for (int i = 0; i < 3; i++) {
            type(update, percentageField(rows, i), List.of("25", "25", "50").get(i));
        }
        touch(update);
        waitForText(update, "100%");
        assertTrue(update.findViewById(R.id.button_investmentsrealignandupdate_submit).isEnabled());

        tap(update, "Submit");
        AcceptDocumentActivity disclaimer = next(update, AcceptDocumentActivity.class);
        synchronized (server.data) {
            // After Submit but before the disclaimer is accepted, the server holds exactly one
            // pending request with the typed elections.
            assertEquals(List.of(Map.of("f1", 25, "f2", 25, "f3", 50)), List.copyOf(server.data.users.get("alice").pendingRealign.values()));
        }
        accept(disclaimer);
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            // Accepting applies them: 25/25/50 of 250000 gives 62500, 62500 and 125000, and the
            // elections change too.
            assertEquals(List.of(62500L, 62500L, 125000L), List.of(alice.fund("f1").balance, alice.fund("f2").balance, alice.fund("f3").balance));
            assertEquals(List.of(25, 25, 50), List.of(alice.fund("f1").election, alice.fund("f2").election, alice.fund("f3").election));
        }
    }

    /** Realign and update with more funds than the screen shows: a typed election stays with its fund while the rows scroll by. */
    @Test
    public void realignAndUpdateKeepsTypedElectionsWhileScrolling() {
        synchronized (server.data) {
            // Five funds, f4 to f8, with zero balance and election, are added so the list has
            // eight rows. For i = 4 the number in the name is 4*5+20 = 40.
            for (int i = 4; i <= 8; i++) {
                server.data.users.get("alice").funds.add(new Data.Fund("f" + i, "Target Date 20" + (i * 5 + 20) + " Fund", "TD" + i, 0, 0));
            }
        }
        InvestmentsRealignAndUpdateActivity update = manage("Realign and update elections", InvestmentsRealignAndUpdateActivity.class);
        waitForText(update, "Total Stock Market Index");
        RecyclerView rows = update.findViewById(R.id.recyclerview_investmentsrealignandupdate_updateelections);
        type(update, percentageField(rows, 0), "40");
        // Visiting rows 1 to 7 scrolls row 0 away and lets its view be reused, so its field must
        // still read 40 when it comes back.
        for (int i = 1; i < 8; i++) {
            percentageField(rows, i);
        }
        assertEquals("40", percentageField(rows, 0).getText().toString());
        touch(update);
        // 40 plus the untouched 30 and 10, with the new funds at 0, gives 80%.
        waitForText(update, "80%");
    }

    /** Investments, Change auto-invest: the setting, Learn more, and new settings saved on the server. */
    @Test
    public void autoInvest() {
        InvestmentsDashboardActivity dashboard = openDashboard();
        tap(dashboard, "CHANGE AUTO-INVEST");
        InvestmentsAutoInvestActivity autoInvest = next(dashboard, InvestmentsAutoInvestActivity.class);
        waitForText(autoInvest, "Cash above $2,000.00 is invested automatically.");
        tap(autoInvest, "Learn more");
        InvestmentsAutoInvestLearnMoreActivity learnMore = next(autoInvest, InvestmentsAutoInvestLearnMoreActivity.class);
        waitForText(learnMore, "With auto-invest on, cash above the amount you choose is invested by your elections at the end of each day."
                + " At least $1,000.00 always stays in cash.");
        // Change settings is tapped on the auto-invest screen, not on Learn more, so the settings
        // screen is started from autoInvest.
        tap(autoInvest, "Change settings");
        InvestmentsAutoInvestSettingsActivity settings = next(autoInvest, InvestmentsAutoInvestSettingsActivity.class);
        type(settings, "Keep this much cash", "3000.00");
        tap(settings, "Save");
        // Saving returns to Home, where the toast reports the new threshold.
        next(settings, HomeActivity.class);
        assertEquals("Auto-invest is on above $3,000.00. $400.00 was invested.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            // The typed 3000.00 is stored as 300000 hundredths.
            assertEquals(300000, server.data.users.get("alice").autoInvestThreshold);
        }
    }

    /** The percentage field of the fund's row at that position, once the list is scrolled to it as a person swipes. */
    private static EditText percentageField(RecyclerView rows, int position) {
        // Scrolling only requests the position. After idle() the list is laid out again so that a
        // holder for that position is bound and findViewHolderForAdapterPosition can return it.
        rows.scrollToPosition(position);
        idle();
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textinputedittext_investmentsrealignandupdate_desiredpercentage);
    }

    /** Taps into the field and types; Robolectric's activity learns of the focus only when told. */
    private static void type(Activity activity, EditText field, String text) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Home, Investments, Manage investments, then the entry that opens the screen of that type. */
    private <T extends Activity> T manage(String entry, Class<T> type) {
        // Each call logs in afresh and walks Home, Investments, Manage investments before opening
        // the entry.
        InvestmentsDashboardActivity dashboard = openDashboard();
        tap(dashboard, "Manage investments");
        ScreenActivity manage = next(dashboard, ScreenActivity.class);
        tap(manage, entry);
        return next(manage, type);
    }

    /** Ticks the disclaimer's box and accepts it; the server confirms the realignment. */
    private static void accept(AcceptDocumentActivity disclaimer) {
        // Submit being shown is taken as the document having loaded. The box is ticked before the
        // click because an unticked box is refused on the phone.
        waitFor(() -> disclaimer.findViewById(R.id.button_acceptdocument_submit).isShown());
        ((CheckBox) disclaimer.findViewById(R.id.checkbox_acceptdocument_accept)).setChecked(true);
        disclaimer.findViewById(R.id.button_acceptdocument_submit).performClick();
        waitFor(() -> dialogTexts().contains("Your investments will be realigned at today's closing prices."));
    }

    /** Taps the fund's row (null: stays on the entry screen) and types the percentage. */
    private static void enterPercentage(Activity realign, String fund, String percentage) {
        // With a fund, the tap opens its percentage field and the wait lets that field appear.
        // With null, the field already open is reused.
        if (fund != null) {
            tap(realign, fund);
            waitFor(() -> realign.findViewById(R.id.textinputedittext_investmentsrealignenternewpercentage_newpercentage) != null);
        }
        ((EditText) realign.findViewById(R.id.textinputedittext_investmentsrealignenternewpercentage_newpercentage)).setText(percentage);
    }
}
