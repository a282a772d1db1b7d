package com.belsavik.mobilebenefits;

import static com.belsavik.mobilebenefits.UserSteps.chooseInDialog;
import static com.belsavik.mobilebenefits.UserSteps.launch;
import static com.belsavik.mobilebenefits.UserSteps.logIn;
import static com.belsavik.mobilebenefits.UserSteps.nextStarted;
import static com.belsavik.mobilebenefits.UserSteps.open;
import static com.belsavik.mobilebenefits.UserSteps.tap;
import static com.belsavik.mobilebenefits.UserSteps.tapInDialog;
import static com.belsavik.mobilebenefits.UserSteps.tapText;
import static com.belsavik.mobilebenefits.UserSteps.touch;
import static com.belsavik.mobilebenefits.UserSteps.type;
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
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoginSession;
import java.time.Duration;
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
        launch(next);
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
        tapText(home.get(), "Health Care FSA");
        Activity account = open(nextStarted(home.get()));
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
        tapText(home.get(), "File a claim");
        Intent claimIntent = nextStarted(home.get());
        home.pause().stop();
        Activity claim = open(claimIntent);
        waitFor(() -> visibleTexts(claim).contains("Pay from *"));
        tapText(claim, "Pay from *");
        chooseInDialog("Health Care FSA");
        type(claim, 0, "Green Valley Pharmacy");
        type(claim, 1, "12.50");
        tapText(claim, "Date of service *");
        tapInDialog("OK");
        tapText(claim, "Category *");
        chooseInDialog("Pharmacy");
        tap(claim, "Submit claim");
        waitFor(claim::isFinishing);
        home.restart();
        shadowOf(home.get()).receiveResult(claimIntent, shadowOf(claim).getResultCode(), null);
        home.resume();
        String balance = String.format(java.util.Locale.US, "$%,.2f", 1250 - 12.5 * n);
        waitFor(() -> visibleTexts(home.get()).contains(balance));
    }

    private ActivityController<HomeActivity> logInToHome(String user, String password) {
        ActivityController<LoginActivity> login = launch();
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
