package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import androidkeystore.AndroidKeyStoreProvider;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.dbi.R;
import java.security.Security;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import stubserver.Data;
import stubserver.StandInServer;

/** The start and the login jobs, as a user runs them from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends StandInTestBase {

    /** Robolectric has no Android key store; fingerprint login keeps its key in the stand-in. */
    @Before
    public void addKeyStore() {
        // Each test adds the provider anew, and removeKeyStore takes it out again after the test.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * Clicks a view found by id, with no waiting or scrolling, so the view must already be in the
     * layout; idle then runs the tasks the click posts on the main looper.
     */
    private static void tap(Activity activity, int view) {
        activity.findViewById(view).performClick();
        idle();
    }

    /** Types a passcode one digit at a time. */
    private static void typePasscode(LoginActivity login, String passcode) {
        // Appending one digit at a time gives the field a separate change for each digit, as a
        // keyboard would, rather than the whole code at once.
        EditText field = login.findViewById(R.id.edittext_login_passcode);
        for (char digit : passcode.toCharArray()) {
            field.append(String.valueOf(digit));
        }
    }

    /** With CredentialType TicketPin: verifies alice's password, enters and re-enters the passcode, opens home. */
    private HomeActivity setUpPasscode(String passcode) {
        synchronized (server.data) {
            // The app must read this setting at launch, so it is set before launchApp.
            server.data.credentialType = "TicketPin";
        }
        LoginActivity setup = launchApp().get();
        logIn(setup, "alice", "Passw0rd!");
        // The password check runs as a request, so the test waits until the create-passcode
        // instructions appear.
        waitFor(() -> visibleTexts(setup).contains(setup.getString(R.string.login_passcodeinstructionscreate)));
        typePasscode(setup, passcode);
        // There is no wait here: the four digits alone must switch the screen to the re-enter
        // step.
        assertTrue(visibleTexts(setup).contains(setup.getString(R.string.login_passcodeinstructionsreenter)));
        typePasscode(setup, passcode);
        HomeActivity home = next(setup, HomeActivity.class);
        // Home has loaded its accounts once the FSA row shows.
        waitFor(() -> visibleTexts(home).contains("Health Care FSA"));
        return home;
    }

    @Test
    public void startUpSettingsShapeTheLoginScreenAndOfflineRetry() throws Exception {
        List<String> full = visibleTexts(launchApp().get());
        assertTrue(full.toString(), full.containsAll(List.of("Remember username", "Log In", "Benefits website",
                "Help and resources", "New user? Register")));

        synchronized (server.data) {
            server.data.saveUsername = false;
            server.data.externalLink = false;
            server.data.newUserPortal = false;
            server.data.preLoginResources = false;
        }
        // launchApp waits only until some text shows, and "Log In" is the one item still expected.
        List<String> bare = visibleTexts(launchApp().get());
        assertTrue(bare.toString(), bare.contains("Log In"));
        for (String hidden : List.of("Remember username", "Benefits website", "Help and resources", "New user? Register")) {
            assertFalse(bare.toString(), bare.contains(hidden));
        }

        // With the server stopped, the app's start-up request fails, so the screen shows the
        // offline message and the primary button reads retry.
        server.stop();
        LoginActivity offline = launchApp().get();
        String message = offline.getString(R.string.login_offlinemessage);
        String retry = offline.getString(R.string.login_primarybuttonretry);
        assertTrue(visibleTexts(offline).toString(), visibleTexts(offline).containsAll(List.of(message, retry)));
        // A new server takes the same port, and because the field is reassigned, the base class's
        // @After stops this new one.
        server = StandInServer.start(8443);
        tap(offline, R.id.button_login_primarybutton);
        waitFor(() -> visibleTexts(offline).contains("Log In"));
        assertFalse(visibleTexts(offline).contains(message));
    }

    @Test
    public void logInWithPasswordReachesHome() {
        LoginActivity login = launchApp().get();
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText("alice");
        // Only the username is filled in, so the password is empty and the button stays disabled.
        assertFalse(login.findViewById(R.id.button_login_primarybutton).isEnabled());
        logIn(login, "alice", "wrong");
        waitFor(() -> dialogTexts().contains("The username or password you entered is incorrect."));
        tapInDialog("OK");
        // After OK on the error dialog, the form shows Log In again and can be used again.
        waitFor(() -> visibleTexts(login).contains("Log In"));

        // loginAs launches a fresh login screen in the same test; the amounts shown come from
        // alice's accounts on the server.
        List<String> home = visibleTexts(loginAs("alice", "Passw0rd!"));
        assertTrue(home.toString(), home.containsAll(List.of("Health Care FSA", "$1,250.00", "Health Savings Account", "$3,400.00")));
    }

    /** alice is locked out; once her account is unlocked she logs in with her password from the screen the OK shows. */
    @Test
    public void lockedOutUserLogsInAgain() {
        synchronized (server.data) {
            server.data.users.get("alice").locked = true;
        }
        LoginActivity login = launchApp().get();
        logIn(login, "alice", "Passw0rd!");
        waitFor(() -> dialogTexts().contains("Your account is locked. Please call 1-800-555-0100."));
        tapInDialog("OK");
        // Unlocking after the dialog closes means the second try, from the same screen, reaches
        // home.
        synchronized (server.data) {
            server.data.users.get("alice").locked = false;
        }
        logIn(login, "alice", "Passw0rd!");
        next(login, HomeActivity.class);
    }

    /** On a rooted device the notice stays up when back is pressed. */
    @Test
    public void rootedDeviceNoticeStaysOnBack() {
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        // Installing a package under this name should make the app's start-up checks treat the
        // device as rooted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rootManager);
        launchApp();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("This app cannot be used on a rooted device."));
        // Back goes to the dialog itself; because it still shows afterwards, the notice cannot be
        // cancelled.
        notice.onBackPressed();
        idle();
        assertTrue(notice.isShowing());
    }

    @Test
    public void savedUsernameIsFilledInNextTime() {
        LoginActivity login = launchApp().get();
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText("alice");
        // The switch is turned on after a username is typed and before logging in, so that
        // username is stored.
        tap(login, R.id.switch_login_saveusername);
        logIn(login, "alice", "Passw0rd!");
        next(login, HomeActivity.class);

        // App singletons are cleared only after each test, so the second launch in this test reads
        // what the first login saved.
        LoginActivity next = launchApp().get();
        assertEquals("alice", ((EditText) next.findViewById(R.id.textinputedittext_login_username)).getText().toString());
        assertTrue(((Switch) next.findViewById(R.id.switch_login_saveusername)).isChecked());
        // With the username filled in, focus moves to the password field.
        assertTrue(next.findViewById(R.id.textinputedittext_login_password).hasFocus());
    }

    @Test
    public void firstPasscodeSetUpThenLogInWithPasscode() {
        setUpPasscode("2468");
        synchronized (server.data) {
            // set-up must leave one ticket on the server, holding alice's name and the chosen PIN.
            assertEquals(1, server.data.tickets.size());
            Data.Ticket ticket = server.data.tickets.values().iterator().next();
            assertEquals("alice", ticket.user);
            assertEquals("2468", ticket.pin);
        }

        LoginActivity enter = launchApp().get();
        String instructions = enter.getString(R.string.login_passcodeinstructionsenter);
        assertTrue(visibleTexts(enter).contains(instructions));
        typePasscode(enter, "1111");
        // One wrong entry leaves two tries, and the message says so.
        waitFor(() -> dialogTexts().contains("The passcode is incorrect. 2 tries left."));
        tapInDialog("OK");
        waitFor(() -> visibleTexts(enter).contains(instructions));
        typePasscode(enter, "2468");
        HomeActivity home = next(enter, HomeActivity.class);
        waitFor(() -> visibleTexts(home).contains("Health Care FSA"));
    }

    /** The passcode screen closes before the keyboard could show: it stops asking for the keyboard. */
    @Test
    public void closedPasscodeScreenStopsAskingForTheKeyboard() {
        setUpPasscode("1357");
        ActivityController<LoginActivity> enter = launchApp();
        // The screen is destroyed right after launch, before any delayed keyboard request could
        // run.
        enter.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // idleFor moves the clock on one second and runs whatever falls due; a next scheduled time
        // of zero means no task is still waiting, so destroying the screen withdrew its pending
        // request.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void forgotPasscodeReturnsToSetUp() {
        setUpPasscode("1357");
        LoginActivity enter = launchApp().get();
        tap(enter, R.id.button_login_resetpasscode);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(enter.getString(R.string.all_forgotpasscodetitle)));
        tapInDialog("OK");
        // OK must restart the login screen showing the username field and not the enter-passcode
        // instructions, so the user sets the passcode up again.
        LoginActivity again = next(enter, LoginActivity.class);
        assertTrue(again.findViewById(R.id.textinputedittext_login_username).isShown());
        assertFalse(visibleTexts(again).contains(again.getString(R.string.login_passcodeinstructionsenter)));
    }

    @Test
    public void fingerprintOfferEnableLogInAndRevoke() {
        Application app = RuntimeEnvironment.getApplication();
        // These five steps give the device a fingerprint feature, detected hardware, one enrolled
        // finger, a secure lock screen and the permission; fingerprint login is offered when these
        // are in place.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        String touchSensor = app.getString(R.string.fingerprintauthentication_message);

        // The offer: the row on the login screen, its dialog, Yes.
        LoginActivity login = launchApp().get();
        tap(login, R.id.button_login_enablefingerprintlogin);
        assertTrue(dialogTexts().contains(app.getString(R.string.fingerprintad_message)));
        tapInDialog("Yes");
        assertTrue(visibleTexts(login).contains(app.getString(R.string.login_logintoenablefingerprint)));

        // Enabling: log in, touch the sensor, agree; the server issues a fingerprint token.
        logIn(login, "alice", "Passw0rd!");
        HomeActivity home = next(login, HomeActivity.class);
        waitFor(() -> dialogTexts().contains(touchSensor));
        // authenticationSucceeds stands in for a finger on the sensor, and idleFor lets the
        // callbacks it schedules run before the next activity is checked.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenActivity agreement = next(home, ScreenActivity.class);
        waitFor(() -> visibleTexts(agreement).contains("I agree"));
        tap(agreement, "I agree");
        waitFor(() -> dialogTexts().contains("Fingerprint login is now on for this device."));
        tapInDialog("OK");
        assertTrue(agreement.isFinishing());
        Data.Token token;
        synchronized (server.data) {
            // The token object is kept so that its revoked flag can be checked later;
            // findFirst().get() throws if no fingerprint token was issued.
            token = server.data.tokens.values().stream().filter(t -> t.kind == Data.Kind.IdpFingerprintToken).findFirst().get();
        }

        // Logging in with it: the next launch asks for the finger at once.
        LoginActivity again = launchApp().get();
        assertTrue(visibleTexts(again).contains(app.getString(R.string.login_loginwithfingerprint)));
        // On the next launch the prompt is already showing, with no tap, because fingerprint login
        // is now on.
        assertTrue(dialogTexts().contains(touchSensor));
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HomeActivity home2 = next(again, HomeActivity.class);
        waitFor(() -> visibleTexts(home2).contains("Health Care FSA"));

        // Revoking it in the profile, which also logs out.
        Activity profile = openProfile(home2);
        tap(profile, R.id.button_profile_switchfingerprintlogin);
        assertTrue(dialogTexts().contains(app.getString(R.string.settings_disablefingerprintconfirmationmessage)));
        tapInDialog("Yes");
        // revoked is read under the lock, like every other read of the server's data in these
        // tests.
        waitFor(() -> {
            synchronized (server.data) {
                return token.revoked;
            }
        });
        // Revoking also logs out, which the profile screen shows by starting the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
