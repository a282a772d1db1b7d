/*
 * Drives the app under Robolectric through login steps that go past the plain password, then reads
 * the test server's data under its lock to check what each login left behind. Robolectric does not
 * run started activities by itself. So each step takes the intent an activity started, pauses and
 * stops the starter, and opens the started screen. Later it restarts the starter and hands the
 * result back with receiveResult, as the system would on return. The AppAuth case also plays the
 * browser over HTTPS and registers a key store provider only for its own run.
 */
package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import androidkeystore.AndroidKeyStoreProvider;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.HsaTransactionAccountsActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.appauth.AppAuthLoginActivity;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import stubdevice.ShadowRealTabHost;
import stubserver.Data;

/** Login jobs past the plain password: follow-up screens, elevated permissions, OpenID (AppAuth) sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest extends StandInTestBase {

    /** bob answers his security question; the login then goes on to Home and the device is trusted. */
    @Test
    public void securityQuestion() {
        ActivityController<LoginActivity> login = launchApp();
        logIn(login.get(), "bob", "Secret#22");
        Intent asked = nextStarted(login.get());
        assertEquals(ScreenActivity.class.getName(), asked.getComponent().getClassName());
        // Stopping the login screen mirrors it going to the background behind the question, so the
        // later restart and the result follow the return path.
        login.pause().stop();
        Activity question = open(asked);
        assertTrue(visibleTexts(question).contains("What was the name of your first pet?"));
        type(question, "Answer", "rex");
        tap(question, "Continue");
        // The answer is handled asynchronously, so the result code is read only once the screen
        // has finished.
        waitFor(question::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        login.restart();
        // The request intent passed here is the one the login screen started, so its result
        // handler sees the question's outcome.
        shadowOf(login.get()).receiveResult(asked, Activity.RESULT_OK, null);
        Intent home = nextStarted(login.get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        synchronized (server.data) {
            // Exactly one entry: the answered question trusted this device once.
            assertEquals(1, server.data.users.get("bob").trustedDevices.size());
        }
    }

    /** carol must choose a new password: she saves one, is logged out with the server's message and logs in with it. */
    @Test
    public void loginInformation() {
        ActivityController<LoginActivity> login = launchApp();
        logIn(login.get(), "carol", "Change#33");
        Intent asked = nextStarted(login.get());
        login.pause().stop();
        Activity form = open(asked);
        assertEquals("Change password", form.getTitle().toString());
        type(form, "Current password", "Change#33");
        type(form, "New password", "Fresh#2024");
        type(form, "Confirm new password", "Fresh#2024");
        tap(form, "Save");
        // No result goes back here; the form itself starts the login screen, which is where the
        // logout lands.
        Intent loggedOut = nextStarted(form);
        assertEquals(LoginActivity.class.getName(), loggedOut.getComponent().getClassName());
        assertEquals("Your password has been changed. Please log in with your new password.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            assertEquals("Fresh#2024", server.data.users.get("carol").password);
            assertFalse(server.data.users.get("carol").mustChangePassword);
        }
        // The second login starts from the intent the form sent, not from the launcher, as after a
        // real logout.
        ActivityController<LoginActivity> again = launchApp(loggedOut);
        logIn(again.get(), "carol", "Fresh#2024");
        assertEquals(HomeActivity.class.getName(), nextStarted(again.get()).getComponent().getClassName());
    }

    /** dave enters the one-time code the server sent; the challenge screen itself opens Home. */
    @Test
    public void securityChallenge() {
        ActivityController<LoginActivity> login = launchApp();
        logIn(login.get(), "dave", "Rsa#4444");
        Intent asked = nextStarted(login.get());
        login.pause().stop();
        Activity challenge = open(asked);
        assertTrue(visibleTexts(challenge).contains("We sent a 6-digit code to your phone."));
        String code;
        // The app never shows the code, so the test reads it from the server, the way the user
        // would read it on the phone.
        synchronized (server.data) {
            code = server.data.users.get("dave").oneTimeCode;
        }
        type(challenge, "Code", code);
        tap(challenge, "Verify");
        Intent home = nextStarted(challenge);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The challenge screen closes itself after starting Home, instead of returning a result to
        // the login screen.
        assertTrue(challenge.isFinishing());
        synchronized (server.data) {
            // A null code after use shows that it cannot be entered a second time.
            assertNull(server.data.users.get("dave").oneTimeCode);
        }
        Activity homeScreen = open(home);
        // Home fills in its accounts after it opens, so the test waits for one of them to appear.
        waitFor(() -> visibleTexts(homeScreen).contains("Health Savings Account"));
    }

    /**
     * alice opens the HSA transfer form; the server asks for elevated permissions, she confirms
     * her password on the elevate screen and the form she asked for then opens.
     */
    @Test
    @Config(shadows = {ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class})
    public void elevatePermissions() {
        ActivityController<LoginActivity> login = launchApp();
        logIn(login.get(), "alice", "Passw0rd!");
        HomeActivity home = next(login.get(), HomeActivity.class);
        tap(home, "Move HSA money");
        HsaTransactionAccountsActivity accounts = next(home, HsaTransactionAccountsActivity.class);
        tap(accounts, "Next");
        ScreenActivity form = next(accounts, ScreenActivity.class);
        // No tap comes between these two steps: opening the form is what leads to the elevate
        // screen.
        ScreenActivity elevate = next(form, ScreenActivity.class);
        waitFor(() -> visibleTexts(elevate).contains("Please confirm your password to move money in your HSA."));
        type(elevate, "Password", "Passw0rd!");
        tap(elevate, "Confirm");
        waitFor(elevate::isFinishing);
        // The elevate screen's own intent serves as the request, and its result code goes back to
        // the form unchanged; the form then loads the withdrawal page.
        shadowOf(form).receiveResult(elevate.getIntent(), shadowOf(elevate).getResultCode(), null);
        waitFor(() -> visibleTexts(form).contains("Withdraw from your HSA"));
        synchronized (server.data) {
            // Any consumer token of this user that is marked elevated passes; the test does not
            // pin down which one.
            assertTrue(server.data.tokens.values().stream().anyMatch(t -> t.kind == Data.Kind.ConsumerToken && t.user.equals("alice") && t.elevated));
        }
    }

    /**
     * With AppAuth on, the app signs in through the server's OpenID pages in a browser: the
     * browser posts alice's credentials, the redirect goes back to the app, which trades the code
     * for tokens, opens the client session and shows Home.
     */
    @Test
    public void appAuthLogin() throws Exception {
        synchronized (server.data) {
            // Set before the app starts, so the launcher's login screen takes the AppAuth path at
            // once.
            server.data.appAuth = true;
        }
        // AppAuth needs a browser that can open the sign-in page.
        installBrowser();
        // The app keeps the auth state encrypted with a key of the Android key store (a stand-in here).
        Security.addProvider(new AndroidKeyStoreProvider());
        // The finally block removes the process-wide provider so it does not reach later tests in
        // the same JVM, even when sign-in throws.
        try {
            signInWithAppAuth();
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /**
     * Walks each step of the AppAuth flow by hand: login, sign-in screen, AppAuth's management
     * activity, browser and redirect receiver. Results are then delivered back in reverse order.
     */
    private void signInWithAppAuth() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        // The login screen starts sign-in on its own; no credentials are typed here.
        Intent signInIntent = nextStarted(login.get());
        login.pause().stop();
        ActivityController<AppAuthLoginActivity> signIn = Robolectric.buildActivity(AppAuthLoginActivity.class, signInIntent).setup();
        Intent manageIntent = nextStarted(signIn.get());
        signIn.pause().stop();
        ActivityController<AuthorizationManagementActivity> manage =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, manageIntent).setup();
        // The browser intent's data is the authorization page AppAuth built.
        Intent browser = nextStarted(manage.get());
        manage.pause().stop();
        // The test plays the browser: it calls the page and takes the redirect that leads back to
        // the app.
        Uri redirect = signInInBrowser(browser.getData(), "alice", "Passw0rd!");
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        // The receiver forwards the redirect to the management activity. Delivering that as a new
        // intent and resuming the activity makes it finish with the authorization response.
        manage.newIntent(nextStarted(receiver)).restart().resume();
        assertTrue(manage.get().isFinishing());
        signIn.restart();
        // Both the code and the data go back, because the data intent carries the authorization
        // response that sign-in turns into tokens.
        shadowOf(signIn.get()).receiveResult(manageIntent, shadowOf(manage.get()).getResultCode(), shadowOf(manage.get()).getResultIntent());
        signIn.resume();
        // The code-for-token exchange follows the resume; this wait ends once sign-in has
        // finished.
        waitFor(signIn.get()::isFinishing);
        login.restart();
        // No data intent is passed; the login screen gets only the result code.
        shadowOf(login.get()).receiveResult(signInIntent, shadowOf(signIn.get()).getResultCode(), null);
        Intent homeIntent = nextStarted(login.get());
        // Home is started only once the client session is open.
        synchronized (server.data) {
            // A substring match on today's ISO date, so the time part of lastLogin does not
            // matter.
            assertTrue(server.data.users.get("alice").lastLogin.contains(java.time.LocalDate.now().toString()));
        }
        HomeActivity home = (HomeActivity) open(homeIntent);
        waitFor(() -> visibleTexts(home).contains("Health Care FSA"));
        assertTrue(AuthStateManager.getInstance(home).getState().isAuthorized());
        synchronized (server.data) {
            // An empty code store shows the authorization code was redeemed rather than left
            // pending.
            assertTrue(server.data.codes.isEmpty());
            assertTrue(server.data.tokens.values().stream().anyMatch(t -> t.kind == Data.Kind.RefreshToken && t.user.equals("alice")));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** A browser on the device, as AppAuth looks for one: a full http/https viewer with a signature. */
    private static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0123456789abcdef")};
        pm.installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, browser.packageName + ".Main");
        // The component must exist before an intent filter can be attached to it.
        pm.addActivityIfNotPresent(main);
        // VIEW with BROWSABLE and DEFAULT on http and https makes the activity answer the kind of
        // intent a web link resolves to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(main, filter);
    }

    /** What the browser does on the sign-in page: GET it with the credentials the user types; the answer redirects. */
    private static Uri signInInBrowser(Uri page, String user, String password) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302's Location, the app's redirect carrying the code,
        // is read rather than fetched.
        connection.setInstanceFollowRedirects(false);
        // HTTP Basic: "user:password" encoded in UTF-8, then in Base64.
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + credentials);
        // A 302 means the server accepted the credentials and answered with the redirect.
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }
}
