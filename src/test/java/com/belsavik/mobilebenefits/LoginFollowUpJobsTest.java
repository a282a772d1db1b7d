package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Login jobs that go on past the password: follow-up screens during login. */
@RunWith(RobolectricTestRunner.class)
public class LoginFollowUpJobsTest extends StandInTestBase {

    /** bob answers his security question; the login then goes on to Home and the device is trusted. */
    @Test
    public void securityQuestion() {
        ActivityController<LoginActivity> login = launch();
        logIn(login.get(), "bob", "Secret#22");
        Intent asked = nextStarted(login.get());
        assertEquals(ScreenActivity.class.getName(), asked.getComponent().getClassName());
        login.pause().stop();
        ScreenActivity question = Robolectric.buildActivity(ScreenActivity.class, asked).setup().get();
        assertTrue(visibleTexts(question).contains("What was the name of your first pet?"));
        type(question, 0, "rex");
        tap(question, "Continue");
        waitFor(question::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        login.restart();
        shadowOf(login.get()).receiveResult(asked, Activity.RESULT_OK, null);
        Intent home = nextStarted(login.get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        synchronized (server.data) {
            assertEquals(1, server.data.users.get("bob").trustedDevices.size());
        }
    }

    /** carol must choose a new password: she saves one, is logged out with the server's message and logs in with it. */
    @Test
    public void loginInformation() {
        ActivityController<LoginActivity> login = launch();
        logIn(login.get(), "carol", "Change#33");
        Intent asked = nextStarted(login.get());
        login.pause().stop();
        ScreenActivity form = Robolectric.buildActivity(ScreenActivity.class, asked).setup().get();
        assertEquals("Change password", form.getTitle().toString());
        type(form, 0, "Change#33");
        type(form, 1, "Fresh#2024");
        type(form, 2, "Fresh#2024");
        tap(form, "Save");
        Intent loggedOut = nextStarted(form);
        assertEquals(LoginActivity.class.getName(), loggedOut.getComponent().getClassName());
        assertEquals("Your password has been changed. Please log in with your new password.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            assertEquals("Fresh#2024", server.data.users.get("carol").password);
            assertFalse(server.data.users.get("carol").mustChangePassword);
        }
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class, loggedOut).setup();
        waitFor(() -> again.get().findViewById(R.id.textinputedittext_login_username) != null);
        logIn(again.get(), "carol", "Fresh#2024");
        assertEquals(HomeActivity.class.getName(), nextStarted(again.get()).getComponent().getClassName());
    }

    /** dave enters the one-time code the server sent; the challenge screen itself opens Home. */
    @Test
    public void securityChallenge() {
        ActivityController<LoginActivity> login = launch();
        logIn(login.get(), "dave", "Rsa#4444");
        Intent asked = nextStarted(login.get());
        login.pause().stop();
        ScreenActivity challenge = Robolectric.buildActivity(ScreenActivity.class, asked).setup().get();
        assertTrue(visibleTexts(challenge).contains("We sent a 6-digit code to your phone."));
        String code;
        synchronized (server.data) {
            code = server.data.users.get("dave").oneTimeCode;
        }
        type(challenge, 0, code);
        tap(challenge, "Verify");
        Intent home = nextStarted(challenge);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(challenge.isFinishing());
        synchronized (server.data) {
            assertNull(server.data.users.get("dave").oneTimeCode);
        }
        HomeActivity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        waitFor(() -> visibleTexts(homeScreen).contains("Health Savings Account"));
    }

    // ---------------------------------------------------------------- helpers

    private ActivityController<LoginActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        waitFor(() -> controller.get().findViewById(R.id.textinputedittext_login_username) != null);
        return controller;
    }

    private static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.textinputedittext_login_password)).setText(password);
        login.findViewById(R.id.button_login_primarybutton).performClick();
    }

    /** The next activity the given one starts, once the app's requests have led to it. */
    private static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Types into the n-th text field on the screen. */
    private static void type(Activity activity, int n, String text) {
        List<View> fields = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        ((EditText) fields.get(n)).setText(text);
    }

    /** Taps the button with that label, scrolling the screen's list down to it as a person would. */
    private static void tap(Activity activity, String label) {
        for (int scrolled = 0; scrolled < 2; scrolled++) {
            for (View b : views(activity.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
                if (label.contentEquals(((Button) b).getText())) {
                    b.performClick();
                    return;
                }
            }
            for (View list : views(activity.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
                ((ListView) list).setSelection(((ListView) list).getCount() - 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no button " + label + " in " + visibleTexts(activity));
    }

    private static List<View> views(View view, Class<?> type, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }
}
