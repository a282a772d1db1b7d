package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.LoginAssistanceActivity;
import com.belsavik.mobilebenefits.activity.NewUserActivity;
import com.belsavik.mobilebenefits.activity.PreLoginInfoActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the login screen offers before logging in: help with the login, registration, info and links. */
@RunWith(RobolectricTestRunner.class)
public class PreLoginJobsTest extends StandInTestBase {

    /** Both portals are set: the assistance screen offers each, and each opens its page in the browser. */
    @Test
    public void forgotUsernameOrPassword() {
        LoginActivity login = launchApp().get();
        tap(login, "Forgot username or password?");
        Activity assistance = next(login, LoginAssistanceActivity.class);
        assertTrue(visibleTexts(assistance).contains("Login Assistance"));
        tap(assistance, "Forgot username?");
        assertEquals(page("ForgotUsername"), browsed(assistance));
        tap(assistance, "Forgot password?");
        assertEquals(page("ForgotPassword"), browsed(assistance));
    }

    /** The registration screen shows the new-user portal. */
    @Test
    public void newUser() {
        LoginActivity login = launchApp().get();
        tap(login, "New user? Register");
        Activity newUser = next(login, NewUserActivity.class);
        assertTrue(visibleTexts(newUser).contains("New User"));
        WebView page = newUser.findViewById(R.id.webview_newuser);
        assertEquals(page("NewUser"), shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Info lists the contacts and the version; ten taps on the version unlock the advanced options,
     * whose colour preview the next start asks the server for.
     */
    @Test
    public void preLoginInfo() {
        LoginActivity login = launchApp().get();
        tap(login, "Info");
        Activity info = next(login, PreLoginInfoActivity.class);
        assertTrue(visibleTexts(info).containsAll(java.util.List.of("Phone: 1-800-555-0100", "TTY: 711", "Email: support@example.com")));
        tap(info, "Phone: 1-800-555-0100");
        assertEquals("tel:1-800-555-0100", browsed(info));
        tap(info, "Email: support@example.com");
        Intent chooser = nextStarted(info);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        for (int i = 0; i < 10; i++) {
            tap(info, "Version 1.0");
        }
        assertEquals("Advanced options are now available.", ShadowToast.getTextOfLatestToast());
        tap(info, "Turn color preview on");
        assertEquals("Color preview is on. It applies at the next start.", ShadowToast.getTextOfLatestToast());
        LoginActivity next = launchApp().get();
        // The preview palette's login background (the draft colours the server sends for previewColors=true).
        assertEquals(0xFFF3E5F5, ((android.graphics.drawable.ColorDrawable) next.findViewById(R.id.relativelayout_login_userpass).getBackground()).getColor());
    }

    /** Help and resources: the screen behind the start-up bundle's ResourcesScreenUrl. */
    @Test
    public void preLoginResources() {
        LoginActivity login = launchApp().get();
        tap(login, "Help and resources");
        Activity resources = next(login, ScreenActivity.class);
        waitFor(() -> visibleTexts(resources).contains("Benefits overview"));
        assertTrue(visibleTexts(resources).contains("Call us"));
    }

    /** The login screen's external link asks before it leaves the app for the page. */
    @Test
    public void externalLink() {
        LoginActivity login = launchApp().get();
        tap(login, "Benefits website");
        assertTrue(dialogTexts().contains("You are about to leave the app and open an external website. Continue?"));
        tapInDialog("OK");
        assertEquals(page("Benefits"), browsed(login));
    }

    /** A page of the stand-in portal. */
    private String page(String name) {
        return "https://127.0.0.1:" + server.port() + "/productinstance/Pages/" + name;
    }

    /** The page the activity just asked the browser (or dialer) to show. */
    private static String browsed(Activity activity) {
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
