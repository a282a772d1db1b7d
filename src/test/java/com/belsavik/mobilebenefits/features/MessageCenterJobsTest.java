/*
 * Covers the home screen's message-center tasks and the expense lists they lead to, all for alice:
 * receipts needed, next reimbursement, the Expenses and Ready to file lists, and paying a
 * provider. Expected texts are compared whole and in order with visibleTexts, so an added or moved
 * label on these screens fails the test. Dates are built with day, so they match the screens
 * whatever day the test runs. The payee test ends by reading the server's payees and FSA balance
 * under its lock.
 */
package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.NextReimbursementActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterJobsTest extends StandInTestBase {

    /** Home task "Action needed": the claims that need a receipt; one opens that claim. */
    @Test
    public void claimsRequiringReceipts() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "1 claim needs a receipt");
        ClaimsRequiringReceiptsActivity claims = next(home, ClaimsRequiringReceiptsActivity.class);
        waitForText(claims, "Green Valley Pharmacy  $42.50");
        // The claim's date of service is ten days ago, formatted as the screens show it.
        assertTrue(visibleTexts(claims).containsAll(List.of("Receipts needed", "Receipt needed", "Date of service " + day(-10) + "\nA receipt is needed")));
        tap(claims, "Green Valley Pharmacy  $42.50");
        ScreenActivity claim = next(claims, ScreenActivity.class);
        waitForText(claim, "Allergy medication");
        // The notice is looked for only after scrolling to Add a receipt.
        scrollTo(claim, "Add a receipt");
        assertTrue(visibleTexts(claim).contains("This claim needs a receipt."));
    }

    /** Home task "Next reimbursement": what each account pays next, the same once the phone is turned; an account opens its page. */
    @Test
    public void nextReimbursement() {
        synchronized (server.data) {
            // Before login, receipt 1 is attached to the $42.50 Green Valley Pharmacy expense,
            // which otherwise needs a receipt, and $42.50 is then expected as the next
            // reimbursement.
            Data.User alice = server.data.users.get("alice");
            alice.expenses.stream().filter(e -> e.provider.equals("Green Valley Pharmacy")).findFirst().get()
                    .receiptIds.add(alice.receipts.get(1).id);
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Next reimbursement");
        // The activity is built by hand from the started intent so that the same controller can be
        // recreated, standing for turning the phone.
        ActivityController<NextReimbursementActivity> turned = Robolectric.buildActivity(NextReimbursementActivity.class, nextStarted(home)).setup();
        waitForText(turned.get(), "$42.50");
        // The recreated instance must load again and show the same list as before the turn.
        turned.recreate();
        NextReimbursementActivity next = turned.get();
        waitForText(next, "$42.50");
        assertEquals(List.of("Next reimbursement", "Next reimbursement", "Health Care FSA", "$42.50", "Home"), visibleTexts(next));
        tap(next, "$42.50");
        ScreenActivity account = next(next, ScreenActivity.class);
        waitForText(account, "Available balance");
    }

    /** Home: the Expenses dashboard and the expenses ready to file, each its list under its title and its action. */
    @Test
    public void resourceDetail() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Expenses");
        ResourceDetailActivity dashboard = next(home, ResourceDetailActivity.class);
        waitForText(dashboard, "City Vision Care");
        // Green Valley Pharmacy, still needing a receipt, is listed here but not in Ready to file
        // below, which holds only City Vision Care.
        assertEquals(List.of("Expenses", "Your expenses", "$189.00", "City Vision Care", day(-5) + " - Not filed", "$42.50",
                "Green Valley Pharmacy", day(-10) + " - Receipt needed", "Add an expense", "Home"), visibleTexts(dashboard));
        // The ready-to-file task opens the same activity type with a different title and list.
        tap(home, "1 expense can be filed for reimbursement");
        ResourceDetailActivity ready = next(home, ResourceDetailActivity.class);
        waitForText(ready, "City Vision Care");
        assertEquals(List.of("Ready to file", "Ready to file", "$189.00", "City Vision Care", day(-5) + " - Not filed", "Add an expense",
                "Home"), visibleTexts(ready));
        tap(ready, "Add an expense");
        next(ready, ExpenseOptionsActivity.class);
    }

    /** An expense, Pay a provider: the payees; one is added, then the expense is paid to another from the FSA. */
    @Test
    public void payees() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Expenses");
        ResourceDetailActivity expenses = next(home, ResourceDetailActivity.class);
        tap(expenses, "City Vision Care");
        ScreenActivity glasses = next(expenses, ScreenActivity.class);
        waitForText(glasses, "Provider");
        tap(glasses, "Pay the provider");
        ResourceDetailActivity payees = next(glasses, ResourceDetailActivity.class);
        waitForText(payees, "Lakeside Dental");
        // The heading names the expense's amount and description, and each payee's address follows
        // its name.
        assertEquals(List.of("Pay a provider", "Pay $189.00 for Glasses to", "Lakeside Dental", "40 Shore Road, Portland, ME 04101",
                "City Vision Care", "7 Market Square, Portland, ME 04101", "Add a payee", "Home"), visibleTexts(payees));

        tap(payees, "Add a payee");
        ScreenActivity form = next(payees, ScreenActivity.class);
        type(form, "Name", "Dr. Patel Family Medicine");
        type(form, "Address", "3 Elm Street, Portland, ME 04101");
        tap(form, "Save");
        waitFor(form::isFinishing);
        assertEquals("Dr. Patel Family Medicine was added to your payees.", ShadowToast.getTextOfLatestToast());

        // Tapping an existing payee asks to pay from the FSA; OK pays and closes the payee list.
        tap(payees, "City Vision Care");
        waitFor(() -> dialogTexts().contains("Pay $189.00 from Health Care FSA to City Vision Care?"));
        tapInDialog("OK");
        waitFor(payees::isFinishing);
        assertEquals("$189.00 will be paid to City Vision Care.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            // Index 2, because the new payee follows the two listed before it.
            assertEquals("Dr. Patel Family Medicine", alice.payees.get(2).name);
            // Balances are in hundredths: 125000 less the $189.00 payment, 18900.
            assertEquals(125000 - 18900, alice.account("fsa").balance);
        }
    }

    /** A date the given number of days from today, as the screens show it. */
    private static String day(int days) {
        // Negative values give past days, so day(-5) is five days ago in the MM/dd/yyyy form the
        // lists use.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }
}
