package com.belsavik.mobilebenefits.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import androidx.appcompat.app.AlertDialog;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.dbi.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Data;
import stubserver.StandInServer;

/** The start and the login jobs, as a user runs them from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends StandInTestBase {

    private static void type(LoginActivity login, int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    private static void tap(LoginActivity login, int button) {
        login.findViewById(button).performClick();
    }

    private static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Types a passcode one digit at a time into the passcode field. */
    private static void typePasscode(LoginActivity login, String passcode) {
        EditText field = login.findViewById(R.id.edittext_login_passcode);
        for (char digit : passcode.toCharArray()) {
            field.append(String.valueOf(digit));
        }
    }

    @Test
    public void startUpSettingsShapeTheLoginScreenAndOfflineRetry() throws Exception {
        List<String> full = visibleTexts(launchApp());
        assertTrue(full.toString(), full.containsAll(List.of("Remember username", "Log In", "Benefits website",
                "Help and resources", "New user? Register")));

        synchronized (server.data) {
            server.data.saveUsername = false;
            server.data.externalLink = false;
            server.data.newUserPortal = false;
            server.data.preLoginResources = false;
        }
        List<String> bare = visibleTexts(launchApp());
        assertTrue(bare.toString(), bare.contains("Log In"));
        for (String hidden : List.of("Remember username", "Benefits website", "Help and resources", "New user? Register")) {
            assertFalse(bare.toString(), bare.contains(hidden));
        }

        server.stop();
        LoginActivity offline = launchApp();
        String message = offline.getString(R.string.login_offlinemessage);
        String retry = offline.getString(R.string.login_primarybuttonretry);
        assertTrue(visibleTexts(offline).toString(), visibleTexts(offline).containsAll(List.of(message, retry)));
        server = StandInServer.start(8443);
        tap(offline, R.id.button_login_primarybutton);
        waitFor(() -> visibleTexts(offline).contains("Log In"));
        assertFalse(visibleTexts(offline).contains(message));
    }

    @Test
    public void logInWithPasswordReachesHome() {
        LoginActivity login = launchApp();
        Button button = login.findViewById(R.id.button_login_primarybutton);
        type(login, R.id.textinputedittext_login_username, "alice");
        assertFalse(button.isEnabled());
        type(login, R.id.textinputedittext_login_password, "wrong");
        assertTrue(button.isEnabled());
        tap(login, R.id.button_login_primarybutton);
        waitFor(() -> dialogTexts().contains("The username or password you entered is incorrect."));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visibleTexts(login).contains("Log In"));

        List<String> home = visibleTexts(loginAs("alice", "Passw0rd!"));
        assertTrue(home.toString(), home.containsAll(List.of("Health Care FSA", "$1,250.00", "Health Savings Account", "$3,400.00")));
    }

    @Test
    public void savedUsernameIsFilledInNextTime() {
        LoginActivity login = launchApp();
        type(login, R.id.textinputedittext_login_username, "alice");
        tap(login, R.id.switch_login_saveusername);
        type(login, R.id.textinputedittext_login_password, "Passw0rd!");
        tap(login, R.id.button_login_primarybutton);
        startNext(login);

        LoginActivity next = launchApp();
        assertEquals("alice", ((EditText) next.findViewById(R.id.textinputedittext_login_username)).getText().toString());
        assertTrue(((Switch) next.findViewById(R.id.switch_login_saveusername)).isChecked());
        assertTrue(next.findViewById(R.id.textinputedittext_login_password).hasFocus());
    }

    @Test
    public void firstPasscodeSetUpThenLogInWithPasscode() {
        synchronized (server.data) {
            server.data.credentialType = "TicketPin";
        }
        LoginActivity setup = launchApp();
        type(setup, R.id.textinputedittext_login_username, "alice");
        type(setup, R.id.textinputedittext_login_password, "Passw0rd!");
        tap(setup, R.id.button_login_primarybutton);
        String create = setup.getString(R.string.login_passcodeinstructionscreate);
        waitFor(() -> visibleTexts(setup).contains(create));
        typePasscode(setup, "2468");
        assertTrue(visibleTexts(setup).contains(setup.getString(R.string.login_passcodeinstructionsreenter)));
        typePasscode(setup, "2468");
        HomeActivity home = (HomeActivity) startNext(setup);
        waitFor(() -> visibleTexts(home).contains("Health Care FSA"));
        synchronized (server.data) {
            assertEquals(1, server.data.tickets.size());
            Data.Ticket ticket = server.data.tickets.values().iterator().next();
            assertEquals("alice", ticket.user);
            assertEquals("2468", ticket.pin);
        }

        LoginActivity enter = launchApp();
        assertTrue(visibleTexts(enter).contains(enter.getString(R.string.login_passcodeinstructionsenter)));
        typePasscode(enter, "1111");
        waitFor(() -> dialogTexts().contains("The passcode is incorrect. 2 tries left."));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visibleTexts(enter).contains(enter.getString(R.string.login_passcodeinstructionsenter)));
        typePasscode(enter, "2468");
        HomeActivity again = (HomeActivity) startNext(enter);
        waitFor(() -> visibleTexts(again).contains("Health Care FSA"));
    }

    @Test
    public void forgotPasscodeReturnsToSetUp() {
        synchronized (server.data) {
            server.data.credentialType = "TicketPin";
        }
        LoginActivity setup = launchApp();
        type(setup, R.id.textinputedittext_login_username, "alice");
        type(setup, R.id.textinputedittext_login_password, "Passw0rd!");
        tap(setup, R.id.button_login_primarybutton);
        waitFor(() -> visibleTexts(setup).contains(setup.getString(R.string.login_passcodeinstructionscreate)));
        typePasscode(setup, "1357");
        typePasscode(setup, "1357");
        startNext(setup);

        LoginActivity enter = launchApp();
        tap(enter, R.id.button_login_resetpasscode);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(enter.getString(R.string.all_forgotpasscodetitle)));
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        LoginActivity again = (LoginActivity) startNext(enter);
        assertTrue(again.findViewById(R.id.textinputedittext_login_username).isShown());
        assertFalse(visibleTexts(again).contains(again.getString(R.string.login_passcodeinstructionsenter)));
    }
}
