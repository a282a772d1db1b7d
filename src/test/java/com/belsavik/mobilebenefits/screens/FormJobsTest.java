package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class FormJobsTest extends StandInTestBase {

    /**
     * Claim form: an empty required field stops the submit; chooser, text, currency and date
     * inputs; the server's reason lands on its item; a good claim is kept and shows the next
     * screen, where withdrawing it after confirming changes the server again and goes home.
     */
    @Test
    public void claimFormValidatesSubmitsAndWithdraws() {
        Data.User alice;
        int expenses;
        synchronized (server.data) {
            alice = server.data.users.get("alice");
            expenses = alice.expenses.size();
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "File a claim");
        ScreenActivity form = next(home, ScreenActivity.class);
        waitForText(form, "Pay from *");

        tap(form, "Submit claim");
        waitFor(() -> dialogTexts().contains("Required"));
        tapInDialog("OK");
        assertTrue(visibleTexts(form).contains("Required")); // the error line on the first empty item
        synchronized (server.data) {
            assertEquals(expenses, alice.expenses.size());
        }

        fillClaim(form, "Health Care FSA ($1,250.00)", "Lakeside Dental", "8000", LocalDate.now().plusDays(2), "Dental");
        assertTrue(scrollTo(form, "$80.00")); // the amount's digits are cents
        tap(form, "Submit claim");
        waitFor(() -> dialogTexts().contains("The date of service can't be in the future."));
        tapInDialog("OK");
        assertTrue(scrollTo(form, "The date of service can't be in the future."));

        tap(form, "Date of service *");
        pickDate(LocalDate.now().minusDays(3));
        tap(form, "Submit claim");
        waitFor(form::isFinishing);
        assertEquals("Your claim for $80.00 was submitted.", ShadowToast.getTextOfLatestToast());
        Data.Expense claim;
        synchronized (server.data) {
            claim = alice.expenses.get(0);
            assertEquals(List.of("Lakeside Dental", "DEN", 8000L, LocalDate.now().minusDays(3), "fsa"),
                    List.of(claim.provider, claim.category, claim.amount, claim.date, claim.accountId));
            assertEquals(125000 - 8000, alice.account("fsa").balance);
        }

        ScreenActivity submitted = next(form, ScreenActivity.class);
        waitForText(submitted, "Your claim for $80.00 from Lakeside Dental was received. Status: Receipt needed.");
        tap(submitted, "Withdraw claim");
        tapInDialog("Withdraw");
        next(submitted, HomeActivity.class);
        assertEquals("Your claim for $80.00 was withdrawn.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            assertEquals(expenses, alice.expenses.size());
            assertEquals(125000, alice.account("fsa").balance);
        }
    }

    /**
     * Care-days claim: masked and integer text fields, the amount by days and type of care
     * (two dates and a nested chooser), a checkbox the server gave; the server keeps the claim and
     * "Done" on the next screen goes home.
     */
    @Test
    public void careDaysClaimByExpenseAndDone() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "$1,250.00");
        ScreenActivity account = next(home, ScreenActivity.class);
        waitForText(account, "Statement");
        tap(account, "Claim care days");
        ScreenActivity form = next(account, ScreenActivity.class);
        waitForText(form, "Care provider");

        type(form, "Care provider *", "Little Oaks Day Care");
        type(form, "Provider tax ID *", "123456789");
        type(form, "Children in care *", "2");
        tap(form, "First day of care *");
        pickDate(LocalDate.now().minusDays(6));
        tap(form, "Last day of care *");
        pickDate(LocalDate.now().minusDays(4));
        tap(form, "Type of care *");
        tapInDialog("Day care");
        tapInDialog("Full day");
        waitForText(form, "$150.00");
        assertTrue(scrollTo(form, "I certify this expense is eligible and was not paid by another plan."));

        tap(form, "Submit claim");
        waitFor(form::isFinishing);
        synchronized (server.data) {
            Data.Expense claim = server.data.users.get("alice").expenses.get(0);
            assertEquals(List.of("Little Oaks Day Care", "DEP", 15000L, LocalDate.now().minusDays(6), true),
                    List.of(claim.provider, claim.category, claim.amount, claim.date, claim.claim));
            assertEquals(125000 - 15000, server.data.users.get("alice").account("fsa").balance);
        }
        ScreenActivity submitted = next(form, ScreenActivity.class);
        waitForText(submitted, "Done");
        tap(submitted, "Done");
        next(submitted, HomeActivity.class);
    }

    /** The claim form turned while its account chooser or its receipt choices show: the dialog closes, and the form, not covered by a loading view, takes a choice. */
    @Test
    public void claimFormTurnedWhileChoosing() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "File a claim");
        ActivityController<ScreenActivity> form = Robolectric.buildActivity(ScreenActivity.class, nextStarted(home)).setup();
        tap(form.get(), "Pay from *");
        waitFor(() -> dialogTexts().contains("Health Care FSA ($1,250.00)"));
        form.recreate();
        tap(form.get(), "Attach a receipt");
        waitFor(() -> dialogTexts().contains("Take Photo"));
        form.recreate();
        assertFalse(visibleTexts(form.get()).contains(form.get().getString(R.string.all_loading)));
        tap(form.get(), "Pay from *");
        tapInDialog("Health Care FSA ($1,250.00)");
        assertTrue(scrollTo(form.get(), "Health Care FSA ($1,250.00)"));
    }

    /** A confirmed submit the server refuses shows the server's reason and stays on the screen; so does one with no answer. */
    @Test
    public void refusedConfirmedSubmitShowsTheReason() {
        String paid = null;
        synchronized (server.data) {
            for (Data.Expense e : server.data.users.get("alice").expenses) if (e.paid) paid = e.id;
        }
        HomeActivity home = loginAs("alice", "Passw0rd!");
        // The screen a claim's link opens, with the intent the app builds for a link.
        Activity submitted = open(Intents.createIntent(home,
                Uri.parse("https://127.0.0.1:" + server.port() + "/consumer/Claims/" + paid + "/Submitted"), "Claim submitted", ScreenActivity.class, null, 1));
        tap(submitted, "Withdraw claim");
        tapInDialog("Withdraw");
        waitFor(() -> "A paid claim can't be withdrawn.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(submitted.isFinishing());
        assertNull(shadowOf(submitted).getNextStartedActivity());

        server.stop();
        tap(submitted, "Withdraw claim");
        tapInDialog("Withdraw");
        waitFor(() -> !dialogTexts().contains("Withdraw claim?"));
        assertFalse(submitted.isFinishing());
        assertNull(shadowOf(submitted).getNextStartedActivity());
    }
}
