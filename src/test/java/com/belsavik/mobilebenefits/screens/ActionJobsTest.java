/*
 * Tests the two confirmed actions on an expense's screen, filing it for reimbursement and deleting
 * it. Each is checked through its toast, the server's data and the reloaded expense list. Both
 * tests go through confirmOn, which opens an expense from the list under an activity controller,
 * taps the action, agrees in the dialog and waits for the expense screen to finish. Its last flag
 * recreates that screen while the question shows, as a turned phone would.
 */
package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.format.DateTimeFormatter;

import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest extends StandInTestBase {

    /** File an expense after confirming, and delete another; the server changes and the expenses reload. */
    @Test
    public void confirmFilesAnExpenseAndDeleteRemovesOne() {
        Data.User alice;
        // These start as null so they can be read after the loop; if either provider is absent,
        // the next lines fail with a NullPointerException.
        Data.Expense pharmacy = null, glassesExpense = null;
        synchronized (server.data) {
            alice = server.data.users.get("alice");
            for (Data.Expense e : alice.expenses) {
                if (e.provider.equals("Green Valley Pharmacy")) pharmacy = e;
                if (e.provider.equals("City Vision Care")) glassesExpense = e;
            }
            pharmacy.claim = false; // only tracked, so it can be deleted
            pharmacy.accountId = null;
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Expenses");
        ResourceDetailActivity expenses = next(home, ResourceDetailActivity.class);
        waitForText(expenses, "City Vision Care");

        ScreenActivity glasses = confirmOn(expenses, "City Vision Care", "File for reimbursement", "Ask to be reimbursed $189.00 from your FSA?", false);
        assertEquals("Your claim for $189.00 was filed. Please add a receipt.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            // Balances are in cents: 125000 ($1,250.00) minus the $189.00 claim (18900) leaves
            // 106100.
            assertEquals(125000 - 18900, alice.account("fsa").balance);
        }
        back(glasses, expenses);
        // Back on the list, the filed expense's row shows its date as MM/dd/yyyy followed by its
        // new status.
        waitForText(expenses, glassesExpense.date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + " - Receipt needed");

        ScreenActivity medication = confirmOn(expenses, "Green Valley Pharmacy", "Delete", "Are you sure you want to delete this expense?", false);
        assertEquals("Your expense was deleted.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            assertNull(alice.expense(pharmacy.id));
        }
        back(medication, expenses);
        // The list reloads asynchronously, so the test waits for the deleted row to vanish and
        // then checks that the other row stayed.
        waitFor(() -> !visibleTexts(expenses).contains("Green Valley Pharmacy"));
        assertTrue(visibleTexts(expenses).contains("City Vision Care"));
    }

    /** The phone turned while the question shows: the expense's screen loads again, and OK still files the expense, or deletes it. */
    @Test
    public void confirmAndDeleteTurnedWhileAsking() {
        synchronized (server.data) {
            // findFirst().get() throws if no such expense exists; only the claim flag is cleared
            // here.
            server.data.users.get("alice").expenses.stream().filter(e -> e.provider.equals("Green Valley Pharmacy")).findFirst().get().claim = false;
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Expenses");
        ResourceDetailActivity expenses = next(home, ResourceDetailActivity.class);
        confirmOn(expenses, "City Vision Care", "File for reimbursement", "Ask to be reimbursed $189.00 from your FSA?", true);
        assertEquals("Your claim for $189.00 was filed. Please add a receipt.", ShadowToast.getTextOfLatestToast());
        confirmOn(expenses, "Green Valley Pharmacy", "Delete", "Are you sure you want to delete this expense?", true);
        assertEquals("Your expense was deleted.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the expense, taps the action and agrees to its question, turning the phone first if asked; the expense's screen then closes. */
    private static ScreenActivity confirmOn(ResourceDetailActivity expenses, String provider, String action, String question, boolean turned) {
        tap(expenses, provider);
        // The screen is built from the intent the list started and held in a controller, so it can
        // be recreated later.
        ActivityController<ScreenActivity> expense = Robolectric.buildActivity(ScreenActivity.class, nextStarted(expenses)).setup();
        waitForText(expense.get(), "Provider");
        tap(expense.get(), action);
        waitFor(() -> dialogTexts().contains(question));
        if (turned) {
            // recreate replaces the activity instance, so every later expense.get() returns the
            // new screen, which must still show the question for OK to be tapped.
            expense.recreate();
        }
        tapInDialog("OK");
        // The method reference binds to the instance current at this point, which after a recreate
        // is the new one.
        waitFor(expense.get()::isFinishing);
        return expense.get();
    }
}
