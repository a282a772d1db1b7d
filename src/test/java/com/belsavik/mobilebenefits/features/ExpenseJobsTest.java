/*
 * Walks one expense through its whole life on the server: it is created from the Add an expense
 * form, edited from its detail screen, then deleted after a confirmation dialog. Each step waits
 * for its screen to finish, checks the toast, then reads alice's data under the server's lock. The
 * Data.Expense captured after creation is reused for the later checks. Edits are therefore
 * expected on that same object, and deletion is checked by its id.
 */
package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsUpdateActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import java.time.LocalDate;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class ExpenseJobsTest extends StandInTestBase {

    /** Expenses, Add an expense: fill in the form and save; then edit it, then delete it after confirming. */
    @Test
    public void createEditDelete() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Expenses");
        ResourceDetailActivity expenses = next(home, ResourceDetailActivity.class);
        tap(expenses, "Add an expense");
        ExpenseOptionsActivity create = next(expenses, ExpenseOptionsActivity.class);
        type(create, "Provider", "Harbor Physical Therapy");
        type(create, "Amount", "85.00");
        tap(create, "Date of service *");
        pickDate(LocalDate.now());
        tap(create, "Category *");
        tapInDialog("Medical");
        type(create, "Description", "Knee therapy");
        tap(create, "Save");
        waitFor(create::isFinishing);
        assertEquals("Your expense was added.", ShadowToast.getTextOfLatestToast());
        Data.Expense added;
        synchronized (server.data) {
            added = server.data.users.get("alice").expenses.get(0);
            // The Medical choice is stored as the code MED, and the date is the one picked, today.
            assertEquals(List.of("Harbor Physical Therapy", "MED", "Knee therapy", LocalDate.now()), List.of(added.provider, added.category, added.description, added.date));
            // Amounts are kept in hundredths, so the typed 85.00 becomes 8500.
            assertEquals(8500, added.amount);
        }

        // A fresh Expenses list is opened from Home, and the new expense is found in it by its
        // provider.
        tap(home, "Expenses");
        expenses = next(home, ResourceDetailActivity.class);
        tap(expenses, "Harbor Physical Therapy");
        ScreenActivity expense = next(expenses, ScreenActivity.class);
        waitForText(expense, "Knee therapy");
        tap(expense, "Edit");
        ExpenseOptionsUpdateActivity edit = next(expense, ExpenseOptionsUpdateActivity.class);
        type(edit, "Amount", "95.00");
        tap(edit, "Save");
        waitFor(edit::isFinishing);
        assertEquals("Your expense was updated.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            // This reads the object captured after creation, so it holds only if the edit changed
            // that object in place: 95.00 becomes 9500.
            assertEquals(9500, added.amount);
        }

        tap(expense, "Delete");
        waitFor(() -> dialogTexts().contains("Are you sure you want to delete this expense?"));
        tapInDialog("OK");
        waitFor(expense::isFinishing);
        assertEquals("Your expense was deleted.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            // After deletion, the lookup by the kept id must find nothing.
            assertNull(server.data.users.get("alice").expense(added.id));
        }
    }
}
