/*
 * Runs the login screen: each resume fetches a startup bundle, stores it in StartupState, and then
 * routeToLoginScreen picks one path. The paths are an external app-auth activity, a four-digit
 * passcode flow, a plain username/password form, or a retry screen when startup fails. The
 * passcode flow steps through LoginMode: Setup checks a username and password, Create and Reenter
 * collect a new passcode, and Enter logs in with an existing one. Each network request reports
 * back through a ResultCallbackBase subclass that calls a method on this activity, and every
 * successful login ends by fetching user info and starting the login intent. The mode, the
 * passcode strings, the mismatch flag and the skip-resume flag are shared between the text
 * watchers, the result handlers and the lifecycle callbacks. The startup bundle must be stored
 * before any setup method runs, because those methods read their button data from StartupState.
 */
package com.belsavik.mobilebenefits.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.LocationConfig;
import com.belsavik.mobilebenefits.StringHolder;
import com.belsavik.mobilebenefits.appauth.AppAuthLoginActivity;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.dialogs.FingerprintAdDialogFragment;
import com.belsavik.mobilebenefits.dialogs.FingerprintAuthDialogFragment;
import com.belsavik.mobilebenefits.dialogs.ForgotPasscodeDialogFragment;
import com.belsavik.mobilebenefits.dialogs.LoadingDialogFragment;
import com.belsavik.mobilebenefits.dialogs.LoginErrorDialog;
import com.belsavik.mobilebenefits.dialogs.RootedDeviceDialog;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.helper.AccessibilityHelper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.ui.ShowKeyboardRunnable;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultCallbackBase;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AlarmScheduler;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.AuthInfoHolder;
import com.belsavik.mobilebenefits.support.AuthTypeHelper;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.LoadingMessages;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.LoginSession;
import com.belsavik.mobilebenefits.support.PermissionHelper;
import com.belsavik.mobilebenefits.support.SecurityChecker;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintCrypto;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintGate;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.PreLoginResourcesBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * The activity is its own callback for the startup bundle request that loadStartupBundle sends;
 * onCallback receives that result.
 */
public class LoginActivity extends NavigationActivity implements ResultCallback<StartupBundle> {

    /**
     * Current step of the passcode flow, or of the username/password verification that comes
     * before it. It stays null until setMode is first called, so getMode comparisons fail until
     * then.
     */
    private LoginMode mode;

    /**
     * Digits typed in Enter or Create mode. Null and empty are treated alike, because getPasscode
     * turns null into "".
     */
    private String passcode;
    /**
     * Digits typed in Reenter mode; onPasscodeChanged compares them with passcode once four have
     * been typed.
     */
    private String confirmPasscode;
    /**
     * Set when the re-entered passcode did not match. setMode reads it to show or hide the
     * mismatch text on the passcode layout, and it stays set until a Setup screen or a matching
     * re-entry clears it.
     */
    private boolean passcodeMismatch;

    /**
     * Enter mode when a ticket is stored, otherwise Setup, so the user has to verify credentials
     * before creating a passcode.
     */
    public void resetToInitialMode() {
        setMode(computeInitialMode());
    }

    /**
     * A stored ticket stands for an existing passcode, because onBytesFetched stores the ticket
     * only after both passcode entries have matched.
     */
    private boolean isPasscodeSet() {
        return LoginPreferences.getInstance(this).hasTicket();
    }

    private LoginMode computeInitialMode() {
        return isPasscodeSet()
                ? LoginMode.Enter
                : LoginMode.Setup;
    }

    /**
     * True only for a fresh start from the launcher. It makes the login layouts fade in and lets a
     * saved fingerprint token start fingerprint login at once; onCallback clears it after the
     * first routing.
     */
    private boolean launchedFromLauncher;
    /**
     * When set, the next onResume skips reloading the startup bundle and only clears the flag. It
     * is set before a permission dialog or an activity result resumes this activity, so a login
     * that is still in progress is not thrown away.
     */
    private boolean skipResumeLogin = false;
    /**
     * The save-username switch can be used only while the username field has text, and emptying
     * the field also turns the switch off, so an empty name is never saved.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean isUsernameEmpty = isUsernameEmpty();
            setSaveUsernameEnabled(!isUsernameEmpty);
            if (isUsernameEmpty) {
                setSaveUsernameChecked(false);
            }
        }
    };

    /**
     * Keeps the primary button enabled only while both the username and the password fields have
     * text.
     */
    private TextWatcher loginButtonWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButton();
        }
    };

    /**
     * Every edit in either credential field re-evaluates the timeout alarm through scheduleAlarm,
     * which chooses between setting and cancelling it.
     */
    private TextWatcher alarmWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            scheduleAlarm("LoginActivity", "TextWatcherSetTimeoutAlarm.onTextChanged");
        }
    };

    /**
     * Passes the whole text of the hidden passcode field to onPasscodeChanged. The field can hold
     * up to four characters, and the squares show how many of them are filled.
     */
    private TextWatcher passcodeWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onPasscodeChanged(s.toString());
        }
    };

    /**
     * Only the int overload is changed, so loadStartupBundle (which passes a View) and
     * showLoadingView do not fade. For a launcher start, the two login layouts start fully
     * transparent and fade to opaque over 500 ms.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (launchedFromLauncher) {
            View viewToAnimate = null;
            if (layoutResID == R.layout.activity_login_userpass) {
                viewToAnimate = findViewById(R.id.relativelayout_login_userpass);
            } else if (layoutResID == R.layout.activity_login_passcode) {
                viewToAnimate = findViewById(R.id.relativelayout_login_passcode);
            }
            if (viewToAnimate != null) {
                viewToAnimate.setAlpha(0);
                viewToAnimate.animate().setDuration(500).alpha(1).start();
            }
        }
    }

    /**
     * One value per passcode square. Its ordinal 0 to 3 matches a typed length of 1 to 4; see
     * toPasscodeSlot.
     */
    private enum PasscodeSlot { One, Two, Three, Four }

    /**
     * Setup verifies a username and password before any passcode exists, Create takes a new
     * passcode, Reenter confirms it, and Enter logs in with the stored one. setMode builds no
     * layout for Initializing.
     */
    public enum LoginMode {Initializing, Setup, Create, Reenter, Enter }

    /**
     * Only the length is checked, so completion depends on the field holding exactly four
     * characters.
     */
    private boolean isPasscodeComplete() { return isFourDigits(getPasscode()); }

    private boolean isConfirmPasscodeComplete() { return isFourDigits(getConfirmPasscode()); }

    /**
     * Reads the field each time it is called, so the username/password layout must be the current
     * content view, otherwise findViewById returns null.
     */
    private boolean isUsernameEmpty() { return
            TextUtils.isEmpty(((TextInputEditText)findViewById(R.id.textinputedittext_login_username)).getText()); }

    private boolean isPasswordEmpty() { return
            TextUtils.isEmpty(((TextInputEditText)findViewById(R.id.textinputedittext_login_password)).getText()); }

    /**
     * Pixel height above 320 counts as tall. For example, a height of 320 gives false and
     * resetPasscodeFieldLayout hides the banner.
     */
    private boolean isTallScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return !(metrics.heightPixels <= 320);
    }

    /**
     * Returns true only when the field takes focus, the input method is active for it and
     * showSoftInput accepts the request. If any step fails, setMode posts ShowKeyboardRunnable
     * after 100 ms instead.
     */
    private boolean requestPasscodeFocus() {
        EditText editTextPasscode = (EditText)findViewById(R.id.edittext_login_passcode);
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        return editTextPasscode.requestFocus() && inputMethodManager.isActive(editTextPasscode)
            ? inputMethodManager.showSoftInput(editTextPasscode, InputMethodManager.SHOW_IMPLICIT) : false;
    }

    /**
     * Both fields must have text; updateLoginButton and VerifyKeyListener use this.
     */
    private boolean isFormComplete() { return !isUsernameEmpty() && !isPasswordEmpty(); }

    /**
     * Either field having text counts as input the user started, for the alarm decision when the
     * username is not saved.
     */
    private boolean isAnyFieldFilled() { return !isUsernameEmpty() || !isPasswordEmpty(); }

    private void updateLoginButton() {
        boolean isComplete = isFormComplete();
        Button button = findViewById(R.id.button_login_primarybutton);
        button.setEnabled(isComplete);
    }

    /**
     * With a saved username already filled in, the name alone is not new input. An alarm is needed
     * only if a password was typed or the name differs from the saved one.
     */
    private boolean needsVerification() {
        boolean usernameMatch = usernameMatchesStored();
        return !isPasswordEmpty() || !usernameMatch;
    }

    /**
     * Compares the stored username with the field text. equals is called on the stored value, so
     * that value must be non-null here.
     */
    private boolean usernameMatchesStored() {
        String saved = LoginPreferences.getInstance(this).getUsername();
        String current = ((TextInputEditText)findViewById(R.id.textinputedittext_login_username)).getText().toString();
        return saved.equals(current);
    }

    /**
     * Turns the current field state into Set or Cancel for scheduleInternalAlarm.
     */
    private AlarmScheduler.AlarmAction getAlarmAction() {
        return toAlarmAction(shouldSetAlarm());
    }

    private AlarmScheduler.AlarmAction toAlarmAction(boolean set) {
        return set ? AlarmScheduler.AlarmAction.Set : AlarmScheduler.AlarmAction.Cancel;
    }

    private boolean passcodesMatch() {
        return getPasscode().equals(getConfirmPasscode());
    }

    /**
     * Example: save-username is on, the field shows the saved name and the password is empty, so
     * needsVerification is false and the alarm is cancelled. Typing one password character makes
     * it true and the alarm is set.
     */
    private boolean shouldSetAlarm() {
        return LoginPreferences.getInstance(this).isSaveUsername()
                ? needsVerification()
                : isAnyFieldFilled();
    }

    /**
     * Counts characters only; the content of the characters is not checked.
     */
    private boolean isFourDigits(String passcode) { return 4 == passcode.length(); }

    /**
     * Blanks the screen with an empty View while the request runs. The color-preview preference
     * picks the startup URL, and the result comes back in onCallback.
     */
    private void loadStartupBundle() {
        setContentView(new View(this));
        boolean useColorPreview = LoginPreferences.getInstance(this).isColorPreviewModeEnabled();
        String loadPreviewUrl = ServiceUris.getInstance().buildColorPreviewUri(useColorPreview).toString();
        RestRequestTask.get(loadPreviewUrl, StartupBundle.class, false, this);
    }

    private ImageView getBannerView() {
        return findViewById(R.id.imageview_all_partnerbanner);
    }

    /**
     * On data, the bundle is stored before routing, because routeToLoginScreen and the setup
     * methods read it from StartupState. Leftover app-auth state is cleared when app auth is off.
     * launchedFromLauncher is cleared after routing, so only the first routed screen fades in or
     * starts fingerprint login.
     */
    @Override
    public void onCallback(ResultHolder<StartupBundle> resultHolder) {
        if (resultHolder != null && resultHolder.data != null) {
            StartupState.getInstance().setStartupBundle(resultHolder.data);
            if (!AppConfig.getInstance().getBoolean(AppConfig.appAuthIsEnabled)) {
                AuthStateManager.getInstance(this).clearState();
            }
            AnalyticsManager.getInstance().applyStartupBundle(this.getApplicationContext());
            routeToLoginScreen();
            launchedFromLauncher = false;
        } else {
            // An unsuccessful server answer shows its own message; any other failure, such as no
            // data, shows the generic offline text.
            String message = resultHolder.isUnsuccessful()
                ? resultHolder.loginResult.getMessage()
                : getString(R.string.login_offlinemessage);
            showOfflineMessage(message);
        }
    }

    /**
     * Error dialog with the server's message, used for ticket and user-info failures.
     */
    void onSimpleError(ResultHolder resultHolder) {
        showError(resultHolder, resultHolder.loginResult.getMessage()); }
    /**
     * Lets the server's auth info decide between opening a follow-up screen and showing an error.
     */
    void onScreenResult(ResultHolder resultHolder) {
        showScreenOrError(resultHolder, resultHolder.loginResult.getMessage()); }

    /**
     * Stores the session and authorization endpoint and then fetches user info. If the server also
     * sent a fingerprint token, the token is encrypted on the thread pool and persisted, at the
     * same time as the user-info request, for later fingerprint login.
     */
    void onLoginSuccess(ResultHolder resultHolder) {
        ConsumerLoginResult loginResult = resultHolder.loginResult;
        saveLoginResult(loginResult.idpToken, loginResult);
        if (resultHolder.loginResult.idpFingerprintToken != null) {
            FingerprintCrypto.EncryptParams cryptoParams = new FingerprintCrypto.EncryptParams();
            cryptoParams.context = this;
            cryptoParams.plaintext = resultHolder.loginResult.idpFingerprintToken;
            FingerprintCrypto.EncryptCallback cb = encryptResult -> encryptResult.persist();
            new FingerprintCrypto.EncryptTask(cryptoParams, cb)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The ticket bytes returned for the new passcode are stored; from then on isPasscodeSet is
     * true and later launches start in Enter mode. The user-info fetch then finishes the login.
     */
    void onBytesFetched(ResultHolder resultHolder) {
        byte[] ticket = (byte[]) resultHolder.data;
        LoginPreferences.getInstance(this).setTicket(ticket);
        fetchUserInfo();
    }

    /**
     * Success of the Setup-mode credential check. The loading dialog is dismissed and the flow
     * moves to Create, so the user can choose a passcode.
     */
    void onPasscodeLoginSuccess(ResultHolder resultHolder) {
        LoginSession.getInstance().setLoginResult(resultHolder.loginResult);
        dismissDialog();
        IdpRegistry.getInstance().setAuthorizationEndpoint(resultHolder.loginResult.idpToken);
        setMode(LoginMode.Create);
    }

    /**
     * Returns without UI when the activity is finishing. Otherwise the dialog shows the message
     * together with the status from the login result.
     */
    private void showError(ResultHolder resultHolder, String message) {
        if (isFinishing()) {
            return;
        }
        LoginErrorDialog dialog = new LoginErrorDialog();
        dialog.configure(message, resultHolder.loginResult.getStatus());
        showDialogFragment(dialog);
    }

    /**
     * The auth info from the login result is stored first, because AuthInfoHolder derives the
     * screen and the auth type from it. The auth type is used as the request code, and
     * onActivityResult reruns login for code 128 with RESULT_OK.
     */
    private void showScreenOrError(ResultHolder resultHolder, String defaultMessage) {
        if (isFinishing()) {
            return;
        }
        AuthInfoHolder.getInstance().setAuthInfo(resultHolder.loginResult.authInfoBundle);
        Screen screen = AuthInfoHolder.getInstance().getScreen();
        if (screen != null) {
            dismissDialog();
            Intent intent = Intents.createScreenIntent(this, screen, ScreenActivity.class);
            int authInfoType = AuthInfoHolder.getInstance().getAuthInfoType();
            startActivityForResult(intent, authInfoType);
        } else {
            showError(resultHolder, defaultMessage);
        }
    }

    /**
     * State machine over the typed passcode. In Create, typing 1234 moves to Reenter. In Reenter,
     * 1234 fetches the ticket, while 1243 sets the mismatch flag and goes back to Create, where
     * both passcodes are cleared. In Enter, the fourth digit starts login before clearPasscode
     * runs, because loginWithPasscode reads the passcode.
     */
    private void onPasscodeChanged(String passcode) {
        // Every change, including the empty text written by resetPasscodeField, resets the timeout
        // alarm.
        setAlarm("LoginActivity", "passcodeChanged");
        if (LoginMode.Enter == getMode()) {
            setPasscode(passcode);
            updateSlotsForPasscode();
            if (isPasscodeComplete()) {
                loginWithPasscode();
                clearPasscode();
            }
        } else if (LoginMode.Create == getMode()) {
            setPasscode(passcode);
            updateSlotsForPasscode();
            if (isPasscodeComplete()) {
                setMode(LoginMode.Reenter);
            }
        } else if (LoginMode.Reenter == getMode()) {
            setConfirmPasscode(passcode);
            updateConfirmSlots();
            if (isConfirmPasscodeComplete()) {
                // fetchSecureBytes reads passcode, not confirmPasscode; both hold the same digits
                // here.
                if (passcodesMatch()) {
                    setPasscodeMismatch(false);
                    fetchSecureBytes();
                } else {
                    setPasscodeMismatch(true);
                    setMode(LoginMode.Create);
                }
                // Clearing after either outcome means the next Reenter starts from an empty
                // confirmation.
                clearConfirmPasscode();
            }
        }
    }

    /**
     * The passcode selects the IdP endpoint before the request is sent, because fetchPasscodeLogin
     * looks up credentials by URI. The loading view replaces the passcode layout while the request
     * runs.
     */
    private void loginWithPasscode() {
        IdpRegistry.getInstance().setIdpEndpointByTicket(getPasscode());
        showLoadingView();
        fetchPasscodeLogin();
    }

    /**
     * Shows progress for the first passcode, in Enter or Create mode.
     */
    private void updateSlotsForPasscode() {
        PasscodeSlot passcodeSlot = currentPasscodeSlot();
        updateCardVisibility(passcodeSlot);
    }

    /**
     * Shows progress for the confirmation in Reenter mode, on the same four squares.
     */
    private void updateConfirmSlots() {
        PasscodeSlot passcodeSlot = confirmPasscodeSlot();
        updateCardVisibility(passcodeSlot);
    }

    /**
     * Example: slot Two fills squares One and Two and empties Three and Four. A null slot (empty
     * text) empties all four.
     */
    private void updateCardVisibility(PasscodeSlot slot) {
        setCardsVisible(slotsUpTo(slot), true);
        setCardsVisible(slotsFrom(slot), false);
    }

    /**
     * filled picks the animated color for each card; a null list is skipped.
     */
    private void setCardsVisible(List<PasscodeSlot> slots, Boolean filled) {
        if (slots != null) {
            for (PasscodeSlot slot : slots) {
                MaterialCardView cardView = findViewById(cardIdFor(slot));
                ThemeColorizer.animateCardColor(cardView, filled);
            }
        }
    }

    /**
     * Slots after the given one; for a null slot it returns all four.
     */
    private List<PasscodeSlot> slotsFrom(PasscodeSlot slot) {
        List<PasscodeSlot> list = new ArrayList<>();
        for (PasscodeSlot current : PasscodeSlot.values()) {
            if (slot == null || current.ordinal() > slot.ordinal()) {
                list.add(current);
            }
        }
        return list;
    }

    /**
     * Slots up to and including the given one, stopping at the first higher ordinal; for a null
     * slot the list is empty.
     */
    private List<PasscodeSlot> slotsUpTo(PasscodeSlot slot) {
        List<PasscodeSlot> list = new ArrayList<>();
        if (slot != null) {
            for (PasscodeSlot current : PasscodeSlot.values()) {
                if (current.ordinal() > slot.ordinal()) {
                    break;
                }
                list.add(current);
            }
        }
        return list;
    }

    /**
     * Maps each slot to its square's view id. The throw after the switch only satisfies the
     * compiler, because a switch statement over an enum is not treated as exhaustive.
     */
    private int cardIdFor(PasscodeSlot slot) {
        switch (slot) {
            case One: return R.id.cardview_login_passcodesquare1;
            case Two: return R.id.cardview_login_passcodesquare2;
            case Three: return R.id.cardview_login_passcodesquare3;
            case Four: return R.id.cardview_login_passcodesquare4;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Null or empty text gives null, and lengths 1 to 4 give the matching slot. Any longer text
     * throws IllegalArgumentException.
     */
    private PasscodeSlot toPasscodeSlot(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            switch (input.length()) {
                case 1:
                    return PasscodeSlot.One;
                case 2:
                    return PasscodeSlot.Two;
                case 3:
                    return PasscodeSlot.Three;
                case 4:
                    return PasscodeSlot.Four;
            }
            throw new IllegalArgumentException();
        }
    }

    private PasscodeSlot currentPasscodeSlot() { return toPasscodeSlot(getPasscode()); }

    private PasscodeSlot confirmPasscodeSlot() { return toPasscodeSlot(getConfirmPasscode()); }

    /**
     * Requires the username/password layout, which holds the switch.
     */
    private void setSaveUsernameEnabled(boolean enabled) {
        ((Switch)findViewById(R.id.switch_login_saveusername)).setEnabled(enabled); }

    private void setSaveUsernameChecked(boolean checked) {
        ((Switch)findViewById(R.id.switch_login_saveusername)).setChecked(checked); }

    /**
     * Click handler for the plain username/password screen; it submits the credentials for a full
     * login.
     */
    private class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) { submitCredentials(); }
    }

    /**
     * Tapping the save-username switch re-evaluates the timeout alarm, just as typing does.
     */
    class SetTimeoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) { scheduleAlarm("LoginActivity", "OnClickListenerSetTimeoutAlarm.onClick"); } }

    /**
     * Submits on Enter key release without checking that both fields are filled. Returning false
     * leaves the key event to the default handling.
     */
    private class LoginKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
            if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == keyEvent.getAction()) {
                submitCredentials();
            }
            return false;
        }
    }

    /**
     * Verifies on Enter key release only when both fields are filled, in Setup mode.
     */
    private class VerifyKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
            if (isFormComplete() && KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == keyEvent.getAction()) {
                verifyCredentials();
            }
            return false;
        }
    }

    /**
     * Primary button in Setup mode; it checks the credentials before a passcode is created.
     */
    private class VerifyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            verifyCredentials();
        }
    }

    /**
     * Retry button on the offline screen; it restarts the whole flow from the startup request.
     */
    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            loadStartupBundle();
        }
    }

    /**
     * Result of the Setup-mode password check. On failure, the fields are cleared before the
     * screen or error is shown, and this works because verification uses a dialog and keeps the
     * username/password layout in place.
     */
    private class SetupResultHandler<T, A extends LoginActivity>
        extends ResultCallbackBase<T, A> {
        SetupResultHandler(A context) { super(context); }
        @Override public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A context) {
            context.onPasscodeLoginSuccess(resultHolder); }
        @Override public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A context) {
            context.clearInputs();
            context.onScreenResult(resultHolder); }
    }

    /**
     * Shared by passcode login and username/password login; success goes through onLoginSuccess to
     * the user-info fetch.
     */
    private class LoginResultHandler<T, A extends LoginActivity>
            extends ResultCallbackBase<T, A> {
        LoginResultHandler(A context) { super(context); }
        @Override public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A context) {
            context.onLoginSuccess(resultHolder); }
        @Override public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A context) {
            context.onScreenResult(resultHolder); }
    }

    /**
     * Result of fingerprint login. The three statuses show that the stored fingerprint token
     * cannot be used, so the saved fingerprint data is deleted and the message is replaced with
     * one explaining that.
     */
    private class FingerprintResultHandler<T, A extends LoginActivity>
            extends ResultCallbackBase<T, A> {
        FingerprintResultHandler(A context) { super(context); }
        @Override public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A context) {
            context.onLoginSuccess(resultHolder); }

        @Override public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A context) {
            String message = resultHolder.loginResult.getMessage();
            if (    "MobileIdpFingerprintTokenNotFound".equals(resultHolder.loginResult.getStatus()) ||
                    "MobileIdpFingerprintTokenRevoked".equals(resultHolder.loginResult.getStatus()) ||
                    "InvalidToken".equals(resultHolder.loginResult.getStatus())) {
                message = getString(R.string.login_revokeanddeleteidpfingerprinttokenmessage);
                FingerprintGate.getInstance().clearSavedData(LoginActivity.this);
            }
            LoginActivity.this.showScreenOrError(resultHolder, message); }
    }

    /**
     * Result of the ticket request made after both passcode entries matched.
     */
    private class BytesResultHandler<T extends Serializable, A extends LoginActivity>
            extends ResultCallbackBase<T, A> {
        BytesResultHandler(A context) { super(context); }
        @Override public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A context) {
            context.onBytesFetched(resultHolder); }
        @Override public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A context) {
            context.onSimpleError(resultHolder); }
    }

    /**
     * Last step of the non-app-auth logins: the returned value becomes the consumer endpoint and
     * the login intent starts. A failure shows an error, and an exception thrown while showing it
     * is printed and swallowed.
     */
    private class UserInfoResultHandler<T, A extends LoginActivity>
            extends ResultCallbackBase<T, A> {
        UserInfoResultHandler(A context) { super(context); }
        @Override public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A context) {
            StringHolder userInfo = (StringHolder)resultHolder.data;
            IdpRegistry.getInstance().setConsumerEndpoint(userInfo.getValue());
            context.startActivity(Intents.createLoginIntent(context));
        }
        @Override public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A context) {
            try { context.onSimpleError(resultHolder); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Helpers set the strings to null; the getters later read them back as "".
     */
    private void clearConfirmPasscode() { setConfirmPasscode(null); }
    private void clearPasscode() { setPasscode(null); }
    private void clearPasscodeState() { clearPasscode(); clearConfirmPasscode(); }

    /**
     * Clears both alarm kinds and resets the external-timeout flag, which onActivityResult checks
     * before it handles any result.
     */
    private void cancelAlarms() {
        cancelAlarm("LoginActivity", "cancelAllAlarms");
        clearAlarm("LoginActivity", "cancelAllAlarms");
        LoginPreferences.getInstance(this).setExternalTimeoutElapsed(false);
    }

    /**
     * Typed passcode digits are dropped when the activity pauses in ticket-PIN mode. A soft logout
     * runs on each pause, clearing alarms, cache, cookies and screen settings but keeping the
     * session and IdP state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AuthTypeHelper.getInstance().isTicketPin()) {
            clearPasscodeState();
        }
        logout(false);
    }

    /**
     * launchedFromLauncher is false when the activity is recreated with saved state or started
     * without the launcher category.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        launchedFromLauncher = (savedInstanceState == null) && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Each resume reloads the startup bundle and rebuilds the screen from scratch, unless
     * skipResumeLogin asks to skip that one time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!skipResumeLogin) {
            loadStartupBundle();
        } else {
            skipResumeLogin = false;
        }
    }

    /**
     * Location config is refreshed whatever the grant results were. The following onResume is
     * skipped so the screen chosen by routeToLoginScreen stays.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LocationConfig.getInstance().refresh(this);
        skipResumeLogin = true;
    }

    /**
     * Create and Reenter set the alarm, while Setup and Enter do a hard logout that drops any
     * earlier session. Setup builds the username/password layout, and the three passcode modes
     * build the passcode layout. Any other mode is stored and nothing else happens.
     */
    private void setMode(LoginMode mode) {
        this.mode = mode;
        if (LoginMode.Create == mode || LoginMode.Reenter == mode) {
            setAlarm("LoginActivity", "initializeTicketPinView");
        } else if (LoginMode.Setup == mode || LoginMode.Enter == mode){
            logout(true);
        }
        if (LoginMode.Setup == mode) {
            setContentView(R.layout.activity_login_userpass);
            styleUserpassViews();
            styleUsernamePasswordViews();
            EditText editTextUsername = (TextInputEditText)findViewById(R.id.textinputedittext_login_username);
            EditText editTextPassword = (TextInputEditText)findViewById(R.id.textinputedittext_login_password);
            ImageView imageView = findViewById(R.id.imageview_all_partnerbanner);
            String contentDescription = AccessibilityHelper.joinWithSpace(AppConfig.getInstance().getString(AppConfig.logoContentDescriptionAdjective), AppConfig.getInstance().getString(AppConfig.logoContentDescriptionNoun));
            imageView.setContentDescription(contentDescription);
            setupForgotButtons();
            setupNewUserButton();
            setupFingerprintButtons();
            // In Setup the primary button verifies credentials and keeps the stored text instead
            // of taking the login label.
            Button loginButton = (MaterialButton)findViewById(R.id.button_login_primarybutton);
            loginButton.setOnClickListener(new VerifyClickListener());
            editTextPassword.setOnKeyListener(new VerifyKeyListener());
            editTextUsername.addTextChangedListener(loginButtonWatcher);
            editTextPassword.addTextChangedListener(loginButtonWatcher);
            // A fresh Setup screen starts with no pending mismatch.
            setPasscodeMismatch(false);
            // The fields are cleared before alarmWatcher is added, so clearing does not schedule
            // an alarm. loginButtonWatcher is already attached, so the button turns disabled.
            clearInputs();
            addWatchers(alarmWatcher);
        } else if (LoginMode.Create == mode || LoginMode.Reenter == mode || LoginMode.Enter == mode) {
            setContentView(R.layout.activity_login_passcode);
            styleUserpassViews();
            styleCreatePasscodeViews();
            resetPasscodeFieldLayout();
            setupFingerprintButtons();
            getBannerView().setContentDescription(AccessibilityHelper.joinWithSpace(AppConfig.getInstance().getString(AppConfig.logoContentDescriptionAdjective), AppConfig.getInstance().getString(AppConfig.logoContentDescriptionNoun)));
            showPasscodeInstructions(mode);
            // Reenter keeps the first passcode, because onPasscodeChanged compares the
            // confirmation against it.
            if (LoginMode.Enter == mode || LoginMode.Create == mode) {
                clearPasscodeState();
            }
            // Setting empty text fires passcodeWatcher once, which resets the alarm and empties
            // all four squares.
            resetPasscodeField();
            // Fallback for when the keyboard cannot be shown at once: ShowKeyboardRunnable is
            // posted 100 ms later.
            if (!requestPasscodeFocus()) {
                EditText passcodeEditText = findViewById(R.id.edittext_login_passcode);
                Runnable showKeyboard = new ShowKeyboardRunnable(this, passcodeEditText);
                Handler handler = new Handler();
                handler.postDelayed(showKeyboard, 100);
            }
            TextView textView = findViewById(R.id.textview_login_reenteredpasscodemismatch);
            // The text is visible whenever the mismatch flag is set, so it appears after a failed
            // Reenter and stays through the next Create and Reenter.
            textView.setVisibility(passcodeMismatch ? View.VISIBLE : View.GONE);
            Button button = (MaterialButton)findViewById(R.id.button_login_resetpasscode);
            // Resetting a forgotten passcode is offered only in Enter mode.
            button.setVisibility(LoginMode.Enter == mode ? View.VISIBLE : View.GONE);
            button.setOnClickListener(v -> showDialogFragment(new ForgotPasscodeDialogFragment()));
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout_login_passcodesquares);
            // Tapping the squares brings focus and the keyboard back to the hidden passcode field.
            linearLayout.setOnClickListener(v -> { requestPasscodeFocus(); });
        } else {
            return;
        }
        // Runs for both layouts, which both contain these buttons; it uses the StartupState
        // bundles.
        setupExternalLinkButton();
        setupPreLoginResources();
        setupPreLoginInfoButton();
    }

    /**
     * showVerifyingDialog reads the fields into IdpRegistry before clearInputs empties them, so
     * the order must stay.
     */
    private void verifyCredentials() {
        showVerifyingDialog();
        clearInputs();
        setAlarm("LoginActivity", "verifyUsernameAndPasswordAndInitializeViews");
    }

    /**
     * The credentials are captured before the password field is emptied. The username preference
     * is saved before showLoadingView, because it reads the field and switch from the layout that
     * the loading view replaces.
     */
    private void submitCredentials() {
        saveCredentials();
        ((TextInputEditText)findViewById(R.id.textinputedittext_login_password)).setText("");
        setAlarm("LoginActivity", "loginUsernamePassword");
        saveUsernamePreference();
        showLoadingView();
        fetchUsernameLogin();
    }

    /**
     * Hands the raw username and password to IdpRegistry, which the fetch methods use for their
     * credentials by URI.
     */
    private void saveCredentials() {
        String username = ((TextInputEditText)findViewById(R.id.textinputedittext_login_username)).getText().toString();
        String password = ((TextInputEditText)findViewById(R.id.textinputedittext_login_password)).getText().toString();
        IdpRegistry.getInstance().setIdpEndpoint(username, password);
    }

    /**
     * Does nothing when the app disables saving usernames; otherwise it stores the switch state
     * together with the current name.
     */
    private void saveUsernamePreference() {
        if (getMobileBenefits().isSaveUsernameEnabled()) {
            String username = ((TextInputEditText)findViewById(R.id.textinputedittext_login_username)).getText().toString();
            LoginPreferences.getInstance(this)
                    .setSaveUsername(((Switch)findViewById(R.id.switch_login_saveusername)).isChecked(), username);
        }
    }

    /**
     * Stores the credentials, shows a modal loading dialog over the current layout and sends the
     * Setup verification request.
     */
    private void showVerifyingDialog() {
        saveCredentials();
        showDialogFragment(LoadingDialogFragment.newInstance(getString(R.string.login_dialogmessageverifyinglogin)));
        fetchPasswordLogin();
    }

    /**
     * Replaces the content view, so views of the login layouts cannot be found until a login
     * layout is set again. The state is always LoggingIn here, and isSubmitting chooses between
     * the horizontal and the circular bar.
     */
    private void showLoadingView() {

        View rootView = getLayoutInflater().inflate(R.layout.fragment_loading, null);
        LoadingState state = LoadingState.LoggingIn;
        String message = LoadingMessages.getLoadingMessage(this, state);
        TextView loadingLabelView = (TextView)rootView.findViewById(R.id.textview_loading_label);
        loadingLabelView.setText(message);

        setContentView(rootView);
        ProgressBar progressBarhorizontal = (ProgressBar)rootView.findViewById(R.id.progressbar_loading_horizontal);
        ProgressBar progressBarnormal = (ProgressBar)rootView.findViewById(R.id.progressbar_loading_normal);
        boolean isSubmitting = LoadingMessages.isSubmitting(state);
        if (isSubmitting) {
            progressBarnormal.setVisibility(View.GONE);
            progressBarhorizontal.setVisibility(View.VISIBLE);
        } else {
            progressBarnormal.setVisibility(View.VISIBLE);
            progressBarhorizontal.setVisibility(View.GONE);
        }
    }

    /**
     * Results are ignored while the external timeout flag is set. Code 128 with RESULT_OK (from
     * showScreenOrError) reruns login unless the auth type is RSA IdP, and code 144 comes from
     * AppAuthLoginActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!LoginPreferences.getInstance(this).isExternalTimeoutElapsed()) {
            // Ordinary request codes fit in the low 16 bits, so a nonzero upper part marks a
            // result meant for a fragment.
            if (requestCode >> 16 != 0) {
                // request codes from fragments carry the fragment index in the upper bits
                super.onActivityResult(requestCode, resultCode, data);
            } else if (RESULT_OK == resultCode && 128 == requestCode && !AuthTypeHelper.getInstance().isRsaIdp()) {
                // Keeps the onResume after this result from reloading the startup bundle while the
                // new login request runs.
                skipResumeLogin = true;
                startFingerprintOrLogin();
            } else if (requestCode == 144) {
                // result of AppAuthLoginActivity
                if (RESULT_CANCELED == resultCode) {
                    // Cancelling app-auth login closes this activity instead of returning to an
                    // empty screen.
                    finish();
                } else if (RESULT_OK == resultCode) {
                    // Stops the next onResume from resetting the screen while the endpoint fetch
                    // and client session POST run.
                    skipResumeLogin = true;

                    final String url = ServiceUris.getInstance().buildClientSessionUri().toString();
                    // The client session POST runs only after the endpoint fetch succeeds. The
                    // login intent is started once the POST has answered, or at once when the
                    // fetch fails.
                    IdpRegistry.getInstance().fetchEndpoint(this, url, (credentials, isUnsuccessful) -> {
                        if (! isUnsuccessful) {
                            RestRequestTask.postEmptyBody(url, ConsumerLoginResult.class, false, result -> startActivity(Intents.createLoginIntent(this)), credentials);
                        } else {
                            startActivity(Intents.createLoginIntent(this));
                        }
                    });
                }
            }
        }
    }

    /**
     * Requires the username/password layout to be current. The button is disabled, both fields are
     * emptied and focus goes to the username.
     */
    void clearInputs() {

        EditText usernameEditText = (TextInputEditText)findViewById(R.id.textinputedittext_login_username);
        EditText passwordEditText = (TextInputEditText)findViewById(R.id.textinputedittext_login_password);
        Button loginButton = (MaterialButton)findViewById(R.id.button_login_primarybutton);

        loginButton.setEnabled(false);
        passwordEditText.setText("");
        usernameEditText.setText("");
        usernameEditText.requestFocus();
    }

    /**
     * Sends the confirmed passcode as the PIN to the tickets URI, using the credentials stored for
     * that URI. A successful answer returns ticket bytes through BytesResultHandler.
     */
    private void fetchSecureBytes() {
        String passcode = getPasscode();
        String tickets = ServiceUris.getInstance().buildTicketsUri().toString();

        ResultCallback<byte[]> callback =
            new BytesResultHandler<>(this);
        RestRequestTask.getWithPinPublic(tickets, byte[].class, true, callback, passcode,
            IdpRegistry.getInstance().getEndpointByName(tickets));
    }

    /**
     * Stores the session and endpoint before fetchUserInfo, because that request looks up its
     * credentials in IdpRegistry.
     */
    private void saveLoginResult(String idpEndpoint, ConsumerLoginResult loginResult) {
        LoginSession.getInstance().setLoginResult(loginResult);
        IdpRegistry.getInstance().setAuthorizationEndpoint(idpEndpoint);
        fetchUserInfo();
    }

    /**
     * Shows the loading view, then asks the authorization services URI for the value that becomes
     * the consumer endpoint.
     */
    private void fetchUserInfo() {
        showLoadingView();
        Class<?> resultClass = StringHolder.class;
        String uri = ServiceUris.getInstance().buildAuthorizationServicesUri().toString();
        RestRequestTask.getWithCredentials(uri, resultClass, true,
            new UserInfoResultHandler<>(this),
            IdpRegistry.getInstance().getEndpointByName(uri));
    }

    /**
     * The root check runs only when the config disallows rooted devices. A rooted device gets a
     * dialog and false, and routeToLoginScreen then shows the offline screen with an empty
     * message.
     */
    private boolean isDeviceAllowed() {
        if (!AppConfig.getInstance().getBoolean(AppConfig.allowRootedDevicesAndroid)) {
            boolean isRooted = SecurityChecker.isDeviceRooted(this);
            if (isRooted) {
                showDialogFragment(new RootedDeviceDialog());
                return false;
            }
        }
        return true;
    }

    /**
     * Both the advert and the fingerprint login button start hidden. In Create and Reenter they
     * stay hidden and no listeners are attached.
     */
    private void setupFingerprintButtons() {

        View ad = findViewById(R.id.linearlayout_login_fingerprintad);
        View enable = findViewById(R.id.button_login_enablefingerprintlogin);
        View enableMessage = findViewById(R.id.textview_login_logintoenablefingerprint);
        Button loginButton = (MaterialButton)findViewById(R.id.button_login_loginwithfingerprint);

        ad.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);

        if (LoginMode.Create == getMode() || LoginMode.Reenter == getMode()) {
            return;
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // A null decrypt cipher means the stored fingerprint key can no longer be used, so
                // saved data is cleared and routing starts again.
                Cipher decryptCipher = FingerprintCrypto.createDecryptCipher();
                if (decryptCipher == null) {
                    clearFingerprintAndRestart();
                } else {
                    FingerprintAuthDialogFragment dialog =
                            new FingerprintAuthDialogFragment();

                    FingerprintAuthDialogFragment.CipherCallback cb =
                            new FingerprintAuthDialogFragment.CipherCallback() {
                                @Override
                                public void onAuthenticated(Cipher authenticatedCipher) {
                                    FingerprintCrypto.DecryptParams cryptoParams
                                            = new FingerprintCrypto.DecryptParams();
                                    cryptoParams.context = LoginActivity.this;
                                    cryptoParams.cipher = authenticatedCipher;
                                    new FingerprintCrypto.DecryptTask(
                                            cryptoParams,
                                            new FingerprintCrypto.DecryptCallback() {
                                                @Override
                                                public void onResult(
                                                        FingerprintCrypto.DecryptResult result) {
                                                    // A failed decrypt gives null text and is handled
                                                    // like an unusable key; otherwise the token picks
                                                    // the IdP endpoint for the fingerprint login
                                                    // request.
                                                    if (result.text == null) {
                                                        clearFingerprintAndRestart();
                                                    } else {
                                                        showLoadingView();
                                                        IdpRegistry.getInstance()
                                                                .setIdpEndpointByFingerprintToken(result.text);
                                                        fetchLoginResult();
                                                    }
                                                }
                                            }).execute();
                                }
                            };

                    dialog.setCallback(cb, decryptCipher);
                    showDialogFragment(dialog);
                }
            }
        });

        // The enable button opens the fingerprint advert dialog.
        enable.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FingerprintAdDialogFragment dialog = new FingerprintAdDialogFragment();
                showDialogFragment(dialog);
            }
        });

        // No fingerprint support keeps the advert hidden. A saved token shows the login button and
        // returns early so the final hide does not run; on a launcher start the click is triggered
        // at once. With neither, the advert shows, and the enable message is visible or INVISIBLE
        // (keeping its space) depending on the enabled flag.
        if (!FingerprintGate.getInstance().isAvailable(this)) {
            ad.setVisibility(View.GONE);
        } else if (LoginPreferences.getInstance(this).hasFingerprintToken()) {
            ad.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            if (launchedFromLauncher) {
                loginButton.callOnClick();
            }
            return;
        } else {
            boolean allowFingerprint = FingerprintGate.getInstance().enabled;
            ad.setVisibility(View.VISIBLE);
            if (allowFingerprint) {
                ((TextView) enableMessage).setText(R.string.login_logintoenablefingerprint);
                enableMessage.setVisibility(View.VISIBLE);
            } else {
                enableMessage.setVisibility(View.INVISIBLE);
            }
        }
        loginButton.setVisibility(View.GONE);
    }

    /**
     * Fingerprint login, using the endpoint set from the decrypted token. Failures go through
     * FingerprintResultHandler, which may delete the saved token.
     */
    private void fetchLoginResult() {
        Class<?> resultClass = ConsumerLoginResult.class;
        String uri = ServiceUris.getInstance().buildLoginByFingerprintUri().toString();
        RestRequestTask.getWithCredentials(uri, resultClass, true,
            new FingerprintResultHandler<>(this),
            IdpRegistry.getInstance().getEndpointByName(uri));
    }

    /**
     * Ticket-based login, using the endpoint set from the passcode; the result goes to
     * LoginResultHandler.
     */
    private void fetchPasscodeLogin() {
        Class<?> resultClass = ConsumerLoginResult.class;
        String uri = ServiceUris.getInstance().buildLoginByTicketUri().toString();
        RestRequestTask.getWithCredentials(uri, resultClass, true,
            new LoginResultHandler<>(this),
            IdpRegistry.getInstance().getEndpointByName(uri));
    }

    /**
     * Same password URI as fetchPasswordLogin, but success here completes a full login instead of
     * moving to passcode creation.
     */
    private void fetchUsernameLogin() {
        Class<?> resultClass = ConsumerLoginResult.class;
        String uri = ServiceUris.getInstance().buildLoginByPasswordUri().toString();
        RestRequestTask.getWithCredentials(uri, resultClass, true,
            new LoginResultHandler<>(this),
            IdpRegistry.getInstance().getEndpointByName(uri));
    }

    /**
     * Setup-mode credential check; SetupResultHandler sends success to Create mode.
     */
    private void fetchPasswordLogin() {
        Class<?> resultClass = ConsumerLoginResult.class;
        String uri = ServiceUris.getInstance().buildLoginByPasswordUri().toString();
        RestRequestTask.getWithCredentials(uri, resultClass, true,
            new SetupResultHandler<>(this),
            IdpRegistry.getInstance().getEndpointByName(uri));
    }

    /**
     * Deletes the saved fingerprint data and routes again, which rebuilds the screen without the
     * fingerprint login button.
     */
    private void clearFingerprintAndRestart() {
        FingerprintGate.getInstance().clearSavedData(this);
        routeToLoginScreen();
    }

    private void setPasscodeMismatch(boolean mismatch) { this.passcodeMismatch = mismatch; }

    private void setPasscode(String text) { this.passcode = text; }

    private void setConfirmPasscode(String text) { this.confirmPasscode = text; }

    /**
     * Turns null into "" so callers can call length and equals without a null check.
     */
    private String getPasscode() { if (passcode == null) { setPasscode(""); } return passcode; }

    private String getConfirmPasscode() { if (confirmPasscode == null) { setConfirmPasscode(""); } return confirmPasscode; }

    private LoginMode getMode() { return mode; }

    /**
     * A soft logout clears alarms, file cache, cookies and screen settings. A hard logout also
     * drops the IdP registry, app-auth state and the login session.
     */
    private void logout(boolean hard) {
        cancelAlarms();
        FileCache.getInstance(this).clearAll();
        if (hard) {
            IdpRegistry.getInstance().clear();
            AuthStateManager.getInstance(this).clearState();
            LoginSession.clearInstance();
        }
        HsaInvestmentsFragment.flushCookies();
        StartupState.getInstance().clearScreenSettings();
    }

    /**
     * The search key is consumed. In ticket-PIN mode, Back from Create returns to the initial mode
     * and Back from Reenter returns to Create, which clears both passcodes; any other key or mode
     * gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AuthTypeHelper.getInstance().isTicketPin()) {
                if (LoginMode.Create == getMode()) {
                    resetToInitialMode();
                    return true;
                } else if (LoginMode.Reenter == getMode()) {
                    setMode(LoginMode.Create);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reruns the right request after an auth screen returns OK. Ticket-PIN with a stored ticket
     * uses ticket login, ticket-PIN without one uses the Setup check, and any other auth type uses
     * the full username/password login.
     */
    private void startFingerprintOrLogin() {
        if (AuthTypeHelper.getInstance().isTicketPin()) {
            if (LoginPreferences.getInstance(this).hasTicket()) {
                fetchPasscodeLogin();
            } else {
                fetchPasswordLogin();
            }
        } else {
            fetchUsernameLogin();
        }
    }

    /**
     * Applies theme colors to the username/password layout; it requires that layout to be current.
     */
    private void styleUsernamePasswordViews() {
        View view = findViewById(R.id.relativelayout_login_userpass);
        ThemeColorizer.applyLoginBackground(view);

        MaterialButton loginButton = (MaterialButton)findViewById(R.id.button_login_primarybutton);
        ThemeColorizer.tintRaisedButton(loginButton);

        TextView saveUsernameTextView = (TextView) findViewById(R.id.switch_login_saveusername);
        ThemeColorizer.tintPrimaryText(saveUsernameTextView);

        MaterialButton forgotUsernameOrPasswordButton = (MaterialButton)findViewById(R.id.button_login_forgotusernameorpassword);
        ThemeColorizer.tintButton(forgotUsernameOrPasswordButton);

        View newUserLinearLayout = findViewById(R.id.linearlayout_login_newuser);
        ThemeColorizer.applyNewUserBackground(newUserLinearLayout);

        MaterialButton newUserButton = (MaterialButton)findViewById(R.id.button_login_newuser);
        ThemeColorizer.tintNewUserButtonText(newUserButton);
    }

    /**
     * Plain username/password login with no passcode step, starting with a hard logout. When
     * saving usernames is allowed, the switch is shown and the saved name filled in, with focus on
     * the password; when it is not, stored login credentials are wiped. The restored name fires
     * usernameWatcher, which enables the switch, before alarmWatcher is attached.
     */
    private void showUsernamePasswordLogin() {
        logout(true);
        setContentView(R.layout.activity_login_userpass);
        styleUserpassViews();
        styleUsernamePasswordViews();
        EditText editTextUsername = (TextInputEditText)findViewById(R.id.textinputedittext_login_username);
        EditText editTextPassword = (TextInputEditText)findViewById(R.id.textinputedittext_login_password);
        editTextUsername.addTextChangedListener(loginButtonWatcher);
        editTextPassword.addTextChangedListener(loginButtonWatcher);

        Button loginButton = (MaterialButton)findViewById(R.id.button_login_primarybutton);
        Switch saveUsernameSwitch = (Switch)findViewById(R.id.switch_login_saveusername);

        setupForgotButtons();
        setupNewUserButton();
        setupFingerprintButtons();

        loginButton.setText(R.string.login_primarybuttonlogin);
        loginButton.setOnClickListener(new LoginClickListener());
        loginButton.setEnabled(false);

        editTextPassword.setOnKeyListener(new LoginKeyListener());
        if (getMobileBenefits().isSaveUsernameEnabled()) {
            boolean isSaveUsername = LoginPreferences.getInstance(this).isSaveUsername();
            saveUsernameSwitch.setVisibility(View.VISIBLE);
            saveUsernameSwitch.setOnClickListener(new SetTimeoutClickListener());
            setSaveUsernameChecked(isSaveUsername);
            editTextUsername.addTextChangedListener(usernameWatcher);
            if (isSaveUsername) {
                editTextUsername.setText(LoginPreferences.getInstance(this).getUsername());
                editTextPassword.requestFocus();
            }
        } else {
            LoginPreferences.getInstance(this).clearLoginCredentials();
        }
        addWatchers(alarmWatcher);
        setupExternalLinkButton();
        setupPreLoginResources();
        setupPreLoginInfoButton();
    }

    /**
     * Resets all four squares to their empty color, so a new passcode layout starts with nothing
     * filled.
     */
    private void styleCreatePasscodeViews() {
        View view = findViewById(R.id.relativelayout_login_passcode);
        ThemeColorizer.applyLoginBackground(view);

        TextView textView = (TextView) findViewById(R.id.textview_login_passcodeinstructions);
        ThemeColorizer.tintPrimaryText(textView);

        MaterialCardView cardView = findViewById(R.id.cardview_login_passcodesquare1);
        ThemeColorizer.resetCardColor(cardView);

        cardView = findViewById(R.id.cardview_login_passcodesquare2);
        ThemeColorizer.resetCardColor(cardView);

        cardView = findViewById(R.id.cardview_login_passcodesquare3);
        ThemeColorizer.resetCardColor(cardView);

        cardView = findViewById(R.id.cardview_login_passcodesquare4);
        ThemeColorizer.resetCardColor(cardView);

        textView = (TextView) findViewById(R.id.textview_login_reenteredpasscodemismatch);
        ThemeColorizer.tintPrimaryText(textView);

        MaterialButton button = (MaterialButton)findViewById(R.id.button_login_resetpasscode);
        ThemeColorizer.tintButton(button);
    }

    /**
     * Only hides the banner on short screens; it relies on the fresh layout showing it by default.
     */
    private void resetPasscodeFieldLayout() {
        // hide the banner on short screens
        if (!isTallScreen()) {
            getBannerView().setVisibility(View.GONE);
        }
    }

    /**
     * Removing the watcher before adding it keeps at most one copy registered on the field. The
     * empty text written afterwards triggers one onPasscodeChanged call with "".
     */
    private void resetPasscodeField() {
        final EditText editText = (EditText)findViewById(R.id.edittext_login_passcode);
        editText.removeTextChangedListener(passcodeWatcher);
        editText.addTextChangedListener(passcodeWatcher);
        editText.setText("");
    }

    /**
     * Enter and any mode other than Create and Reenter get the enter-passcode text.
     */
    private int instructionsResId(LoginMode mode) {
        switch (mode) {
            case Reenter: return R.string.login_passcodeinstructionsreenter;
            case Create: return R.string.login_passcodeinstructionscreate;
        }
        return R.string.login_passcodeinstructionsenter;
    }

    private TextView getPasscodeInstructionsView() { return (TextView) findViewById(R.id.textview_login_passcodeinstructions); }

    private void showPasscodeInstructions(LoginMode mode) {
        TextView textView = getPasscodeInstructionsView();
        // The view is found on the current layout, so the null check covers a layout without
        // instructions.
        if (textView != null) {
            textView.setText(instructionsResId(mode));
        }
    }

    /**
     * Order matters: the device check, then RSA IdP permissions, then exactly one screen path. A
     * permission request answers asynchronously, and its result sets skipResumeLogin so the screen
     * chosen here survives the resume. App auth does a hard logout and hands off to
     * AppAuthLoginActivity with code 144, which onActivityResult handles.
     */
    public void routeToLoginScreen() {

        if (!isDeviceAllowed()) {
            showOfflineMessage("");
            return;
        }

        if (AuthTypeHelper.getInstance().isRsaIdp()) {
            String[] permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
            if (PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationConfig.getInstance().refresh(this);
            } else {
                PermissionHelper.requestPermissions(this, permissions);
            }
        }

        if (AppConfig.getInstance().getBoolean(AppConfig.appAuthIsEnabled)) {

            logout(true);

            Intent appAuthLoginIntent = new Intent(this, AppAuthLoginActivity.class);
            startActivityForResult(appAuthLoginIntent, 144);

        } else if (AuthTypeHelper.getInstance().isTicketPin()) {
            AnalyticsManager.getInstance().trackScreenByKey("LoginPasscode");
            resetToInitialMode();
        } else if (AuthTypeHelper.getInstance().isUsernamePassword()) {
            AnalyticsManager.getInstance().trackScreenByKey("LoginUsernamePassword");
            showUsernamePasswordLogin();
        } else {
            showOfflineMessage("");
        }
    }

    /**
     * Reuses the username/password layout with the fields and switch hidden and the button turned
     * into Retry. The hard logout means nothing from an earlier session carries over.
     */
    private void showOfflineMessage(String message) {
        logout(true);
        setContentView(R.layout.activity_login_userpass);
        EditText editTextUsername = (TextInputEditText)findViewById(R.id.textinputedittext_login_username);
        EditText editTextPassword = (TextInputEditText)findViewById(R.id.textinputedittext_login_password);
        getBannerView().setContentDescription(AccessibilityHelper.joinWithSpace(AppConfig.getInstance().getString(AppConfig.logoContentDescriptionAdjective), AppConfig.getInstance().getString(AppConfig.logoContentDescriptionNoun)));
        Button loginButton = (MaterialButton)findViewById(R.id.button_login_primarybutton);
        Switch saveUsernameSwitch = (Switch)findViewById(R.id.switch_login_saveusername);
        TextView tv = (TextView) findViewById(R.id.textview_login_offlinemessage);
        tv.setText(message);
        tv.setVisibility(View.VISIBLE);
        loginButton.setText(R.string.login_primarybuttonretry);
        loginButton.setOnClickListener(new RetryClickListener());
        editTextUsername.setVisibility(View.GONE);
        editTextPassword.setVisibility(View.GONE);
        saveUsernameSwitch.setVisibility(View.GONE);
        setupExternalLinkButton();
        setupPreLoginResources();
        setupPreLoginInfoButton();
    }

    /**
     * Attaches the same watcher to both credential fields; it requires the username/password
     * layout.
     */
    private void addWatchers(TextWatcher watcher) {
        EditText editTextUsername = (TextInputEditText)findViewById(R.id.textinputedittext_login_username);
        EditText editTextPassword = (TextInputEditText)findViewById(R.id.textinputedittext_login_password);
        editTextUsername.addTextChangedListener(watcher);
        editTextPassword.addTextChangedListener(watcher);
    }

    /**
     * The key and source are passed through; the action comes from the current field state.
     */
    private void scheduleAlarm(String key, String source) { scheduleInternalAlarm(key, source, getAlarmAction()); }

    /**
     * The section is shown only when the bundle has a new-user URL; otherwise it keeps the
     * layout's own visibility.
     */
    private void setupNewUserButton() {
        NewUserBundle bundle = StartupState.getInstance().getNewUserBundle();
        if (bundle != null && bundle.newUserPortalUrl != null) {
            ((LinearLayout)findViewById(R.id.linearlayout_login_newuser)).setVisibility(View.VISIBLE);
            ((MaterialButton)findViewById(R.id.button_login_newuser)).setOnClickListener(view ->
                    startActivity(Intents.createScreenIntent(view.getContext(), new Screen(), NewUserActivity.class)));
        }
    }

    /**
     * The button is hidden unless the bundle passes the validity check, and then it opens the link
     * with the bundle's label.
     */
    private void setupExternalLinkButton() {
        Button button = (MaterialButton) findViewById(R.id.button_login_externallink);
        ExternalLinkBundle bundle = StartupState.getInstance().getExternalLinkBundle();
        if (! ExternalLinkBundle.IsExternalLinkBundleValid(bundle)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view -> openExternalLink(bundle));
            button.setText(bundle.label);
        }
    }

    /**
     * A null bundle leaves the button as the layout defines it. Both URLs open the combined
     * assistance screen, one URL opens that page in a browser, and neither hides the button.
     */
    private void setupForgotButtons() {
        ForgotUsernamePasswordBundle bundle = StartupState.getInstance().getForgotUsernamePasswordBundle();
        if (bundle == null) {
            return;
        }
        boolean hasForgotUsername = bundle.forgotUsernamePortalUrl != null &&
                !bundle.forgotUsernamePortalUrl.isEmpty() &&
                Uri.parse(bundle.forgotUsernamePortalUrl) != null;
        boolean hasForgotPassword = bundle.forgotPasswordPortalUrl != null &&
                !bundle.forgotPasswordPortalUrl.isEmpty() &&
                Uri.parse(bundle.forgotPasswordPortalUrl) != null;

        Button button = (MaterialButton)findViewById(R.id.button_login_forgotusernameorpassword);

        if (hasForgotUsername && hasForgotPassword) {
            button.setText(getString(R.string.login_forgotusernameorpassword));
            button.setContentDescription(getString(R.string.login_forgotusernameorpassword));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view ->
                startActivity(Intents.createScreenIntent(view.getContext(), new Screen(), LoginAssistanceActivity.class))
            );
        } else if (hasForgotUsername) {
            button.setText(getString(R.string.login_forgotusername));
            button.setContentDescription(getString(R.string.login_forgotusername));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.forgotUsernamePortalUrl))));
        } else if (hasForgotPassword) {
            button.setText(getString(R.string.login_forgotpassword));
            button.setContentDescription(getString(R.string.login_forgotpassword));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.forgotPasswordPortalUrl))));
        } else {
            button.setVisibility(View.GONE);
        }

    }

    private void setupPreLoginResources() {

        Button button = (MaterialButton) findViewById(R.id.button_login_preloginresources);

        // get the prelogin bundle
        PreLoginResourcesBundle bundle = StartupState.getInstance().getPreLoginResourcesBundle();

        if (bundle == null || bundle.label == null || bundle.resourcesScreenUrl == null) {
            // hide the button if any of the values are missing
            button.setVisibility(View.GONE);
        } else {
            // show the button and set the label
            button.setText (bundle.label);
            button.setVisibility(View.VISIBLE);

            // load and show the resources screen when the button is clicked
            button.setOnClickListener(view -> {
                // The overlay stays visible until the Screen request answers, so repeated taps can
                // be seen as pending.
                final FrameLayout progressBarFrameLayout =
                        (FrameLayout)findViewById(R.id.framelayout_login_progressbar);
                progressBarFrameLayout.setVisibility(View.VISIBLE);
                RestRequestTask.get(bundle.resourcesScreenUrl, Screen.class, false, responseHolder -> {
                    progressBarFrameLayout.setVisibility(View.GONE);
                    // An error is replaced with a generic error before being shown, so the dialog
                    // does not depend on what the server sent.
                    if (responseHolder.error == null) {
                        startActivity(Intents.createScreenIntent(this, (Screen)responseHolder.data, ScreenActivity.class));
                    } else {
                        responseHolder.setGenericError();
                        ErrorDialogFragment dialog = new ErrorDialogFragment();
                        dialog.showLoginResult(responseHolder.loginResult);
                        showDialogFragment(dialog);
                    }
                });
            });
        }
    }

    /**
     * The info button opens PreLoginInfoActivity with an empty Screen and is shown on every layout
     * that calls this.
     */
    private void setupPreLoginInfoButton() {
        Button button = (MaterialButton)findViewById(R.id.button_login_prelogininfo);
        button.setOnClickListener(view ->
                startActivity(Intents.createScreenIntent(view.getContext(), new Screen(), PreLoginInfoActivity.class)));
    }

    /**
     * Tints the fingerprint, external-link and pre-login buttons that the two login layouts share,
     * so it is called for both.
     */
    private void styleUserpassViews() {
        View view = findViewById(R.id.button_login_enablefingerprintlogin);
        ThemeColorizer.tintButton((MaterialButton)view);

        view = findViewById(R.id.textview_login_logintoenablefingerprint);
        ThemeColorizer.tintPrimaryText((TextView)view);

        view = findViewById(R.id.button_login_loginwithfingerprint);
        ThemeColorizer.tintButton((MaterialButton)view);

        view = findViewById(R.id.button_login_externallink);
        ThemeColorizer.tintButton((MaterialButton) view);

        view = findViewById(R.id.button_login_preloginresources);
        ThemeColorizer.tintButton((MaterialButton) view);

        view = findViewById(R.id.button_login_prelogininfo);
        ThemeColorizer.tintIconTint((MaterialButton) view);
    }
}
