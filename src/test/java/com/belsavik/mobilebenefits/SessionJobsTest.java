package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoginSession;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The logged-in session: the inactivity and background timeouts, and the rate-the-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends StandInTestBase {

    /** Alarms go off when their time comes, as on a device. */
    @Before
    public void alarmsFire() {
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @After
    public void alarmsWait() {
        ShadowAlarmManager.setAutoSchedule(false);
    }

    /**
     * alice uses Home, then leaves the phone alone: 15 minutes after her last touch she is logged
     * out, told why, and back on the login screen; the session's credentials are gone.
     */
    @Test
    public void inactivityTimeout() {
        ActivityController<HomeActivity> home = logInToHome("alice", "Passw0rd!");
        touch(home.get());
        passes(Duration.ofMinutes(10));
        touch(home.get());
        passes(Duration.ofMinutes(14));
        assertNull(ShadowToast.getLatestToast());
        passes(Duration.ofMinutes(1));
        assertEquals("You have been logged out because of inactivity.", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(IdpRegistry.getInstance().getAccessToken(home.get()));
        assertNull(LoginSession.getInstance().getConsumerFullName());
        launchApp(next);
    }

    /**
     * alice leaves the app for 30 minutes: the session is cleared in the background; back in the
     * app, her next tap meets an error whose OK takes her to the login screen.
     */
    @Test
    public void backgroundTimeout() {
        ActivityController<HomeActivity> home = logInToHome("alice", "Passw0rd!");
        home.pause().stop();
        passes(Duration.ofMinutes(30));
        assertNull(IdpRegistry.getInstance().getAccessToken(home.get()));
        home.restart().resume();
        tap(home.get(), "Health Care FSA");
        ScreenActivity account = next(home.get(), ScreenActivity.class);
        waitFor(() -> dialogTexts().contains("Something went wrong. Please try again later."));
        tapInDialog("OK");
        assertEquals(LoginActivity.class.getName(), nextStarted(account).getComponent().getClassName());
    }

    /**
     * The server's home screen turns the rate-the-app prompt on and names the store page; after
     * alice's fifth successful claim Home asks her to rate the app, and Rate Now opens that page.
     */
    @Test
    public void rateTheApp() {
        ActivityController<HomeActivity> home = logInToHome("alice", "Passw0rd!");
        for (int claims = 1; claims <= 5; claims++) {
            assertFalse(dialogTexts().contains("Rate This App"));
            fileClaim(home, claims);
        }
        assertTrue(dialogTexts().contains("If you enjoy using Mobile Benefits, would you take a moment to rate it?"));
        tapInDialog("Rate Now");
        assertEquals("market://details?id=com.belsavik.mobilebenefits.dbi", nextStarted(home.get()).getDataString());
    }

    /** Files the n-th claim of $12.50 from Home and waits for Home to show the lower balance. */
    private static void fileClaim(ActivityController<HomeActivity> home, int n) {
        tap(home.get(), "File a claim");
        Intent claimIntent = nextStarted(home.get());
        home.pause().stop();
        Activity claim = open(claimIntent);
        fillClaim(claim, "Health Care FSA (" + balance(n - 1) + ")", "Green Valley Pharmacy", "12.50", LocalDate.now(), "Pharmacy");
        tap(claim, "Submit claim");
        waitFor(claim::isFinishing);
        home.restart();
        shadowOf(home.get()).receiveResult(claimIntent, shadowOf(claim).getResultCode(), null);
        home.resume();
        waitFor(() -> visibleTexts(home.get()).contains(balance(n)));
    }

    /** The FSA's balance after n claims of $12.50. */
    private static String balance(int n) {
        return String.format(java.util.Locale.US, "$%,.2f", 1250 - 12.5 * n);
    }

    private ActivityController<HomeActivity> logInToHome(String user, String password) {
        ActivityController<LoginActivity> login = launchApp();
        logIn(login.get(), user, password);
        Intent homeIntent = nextStarted(login.get());
        login.pause().stop();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        waitFor(() -> visibleTexts(home.get()).contains("Health Care FSA"));
        return home;
    }

    private static void passes(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
