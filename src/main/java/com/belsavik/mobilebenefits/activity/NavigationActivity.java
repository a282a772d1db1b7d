package com.belsavik.mobilebenefits.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.LoadingFragment;
import com.belsavik.mobilebenefits.helper.ExternalLinkHelper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.network.ProgressListener;
import com.belsavik.mobilebenefits.support.AlarmScheduler;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.LoginSession;
import com.belsavik.mobilebenefits.support.ScreenRouter;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's activities: toolbar and bottom navigation, dialogs and the loading view,
 * navigation to other screens, messages, the timeout alarms and logout.
 */
public abstract class NavigationActivity extends AppCompatActivity {

    /**
     * Where a navigation starts: a top-level list (home, dashboards) or any other place.
     */
    public enum NavigationSource { TopLevel, Other }

    // Bottom navigation item ids; HomeActivity selects 1 and ProfileActivity 2.
    protected static final int ITEM_HOME = 1;
    protected static final int ITEM_PROFILE = 2;
    private static final int ITEM_POST_LOGIN_LINK = 3;
    private static final int ITEM_EXTERNAL_LINK = 4;

    // Request codes read back by ScreenActivity.onActivityResult: 124 reloads or rebinds the
    // opener, 141 reloads it after a transaction-monitoring challenge (finishes it on cancel).
    protected static final int REQUEST_SCREEN = 124;
    protected static final int REQUEST_MONITORED_SCREEN = 141;

    private static final String DIALOG_TAG = "DIALOG";
    // HomeActivity removes the loading view by this tag.
    protected static final String LOADING_TAG = "LOADING";

    private int selectedItemId;

    // region Framework

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow();
    }

    /**
     * Back in the app, so the background (external) timeout is dropped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        clearAlarm(getClass().getSimpleName(), "onResume");
    }

    /**
     * Leaving the activity starts the background timeout; the next activity's onResume cancels it
     * again, so it only runs out while the app stays in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AlarmScheduler.getInstance(getApplicationContext()).onAlarmRequest(AlarmScheduler.AlarmAction.Set, AlarmScheduler.AlarmReceiverType.External, this);
    }

    /**
     * Every touch or key press restarts the inactivity (internal) timeout; dialogs, whose touches
     * stay in their own window, report theirs by calling this by hand.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        setAlarm(getClass().getSimpleName(), "onUserInteraction");
    }

    /**
     * The toolbar's up arrow (see setupToolbar(String, boolean)) acts as back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public MobileBenefits getMobileBenefits() {
        return (MobileBenefits) getApplication();
    }

    // endregion

    // region Toolbar and window

    /**
     * Screenshots are blocked unless the configuration allows them.
     */
    public void configureWindow() {
        if (!AppConfig.getInstance().getBoolean(AppConfig.allowScreenshots)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Makes the toolbar of the current layout the action bar. Layouts without one are left alone.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ThemeColorizer.tintToolbar(toolbar);
        }
    }

    public void setupToolbar(String title, boolean showUpButton) {
        setActionBarTitle(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUpButton);
            // The arrow appears only now, so it is tinted here.
            ThemeColorizer.tintToolbar(toolbar);
        }
    }

    public void setToolbarTitle(String title) {
        setActionBarTitle(title);
    }

    /**
     * The title goes to the activity, so a toolbar set up later shows it too. A toolbar that
     * already shows a title keeps it when it is set up again, so the title is also set on it.
     */
    public void setActionBarTitle(String title) {
        setTitle(title);
        setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void hideToolbar() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Re-applies the toolbar and the bottom navigation to the current layout, so they follow the
     * current colors and screen settings.
     */
    public void refreshActivityState() {
        setupToolbar();
        initBottomNavigation();
    }

    // endregion

    // region Bottom navigation

    /**
     * Selects the item passed in the intent by the screen that opened this one.
     */
    public void initBottomNavigation() {
        setupBottomNavigation(Intents.getSelectedItemId(this));
    }

    /**
     * Fills the bottom navigation of the current layout: Home, Profile and, when the home screen
     * provided them, the post-login link and the external link.
     */
    public void setupBottomNavigation(int selectedItemId) {
        this.selectedItemId = selectedItemId;
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation == null) {
            return;
        }
        Menu menu = bottomNavigation.getMenu();
        menu.clear();
        menu.add(Menu.NONE, ITEM_HOME, Menu.NONE, R.string.bottomnavigation_home).setIcon(R.drawable.bottomnavigation_home);
        menu.add(Menu.NONE, ITEM_PROFILE, Menu.NONE, R.string.bottomnavigation_profile).setIcon(R.drawable.bottomnavigation_profile);
        StartupState state = StartupState.getInstance();
        if (state.hasScreenSettings()) {
            if (ExternalLinkHelper.hasPostLoginLink(state)) {
                menu.add(Menu.NONE, ITEM_POST_LOGIN_LINK, Menu.NONE, ExternalLinkHelper.getPostLoginLinkLabel(state)).setIcon(ExternalLinkHelper.getPostLoginLinkIconId(state));
            }
            if (ExternalLinkHelper.hasLinkBundle(state)) {
                menu.add(Menu.NONE, ITEM_EXTERNAL_LINK, Menu.NONE, ExternalLinkHelper.getLabel(state)).setIcon(ExternalLinkHelper.getLinkDrawableId(state));
            }
        }
        if (menu.findItem(selectedItemId) != null) {
            bottomNavigation.setSelectedItemId(selectedItemId);
        }
        // Set after the selection above, so selecting does not navigate. The item stays
        // unselected here; the opened screen selects it.
        bottomNavigation.setOnItemSelectedListener(item -> {
            onBottomNavigationItemSelected(item.getItemId());
            return false;
        });
        ThemeColorizer.tintBottomNavigation(bottomNavigation);
    }

    private void onBottomNavigationItemSelected(int itemId) {
        if (itemId == selectedItemId) {
            return;
        }
        StartupState state = StartupState.getInstance();
        if (itemId == ITEM_HOME) {
            startActivity(Intents.createHomeIntent(this));
        } else if (itemId == ITEM_PROFILE) {
            startActivity(Intents.createIntent(this, null, null, ScreenRouter.activityFor(ScreenType.Profile), null, ITEM_PROFILE));
        } else if (itemId == ITEM_POST_LOGIN_LINK) {
            StartupState.PostLoginLink link = state.getScreenSettings().postLoginLink;
            startActivity(Intents.createIntent(this, link.uri, link.screenTitle, ScreenRouter.activityFor(ScreenType.PostLoginResources), null, ITEM_POST_LOGIN_LINK));
        } else if (itemId == ITEM_EXTERNAL_LINK) {
            openExternalLink(state.getScreenSettings().externalLink);
        }
    }

    // endregion

    // region Dialogs and loading view

    public void showDialogFragment(DialogFragment dialogFragment) {
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * For results that can arrive after the state was saved, e.g. from onActivityResult.
     */
    public void showDialogFragmentAllowingStateLoss(DialogFragment dialogFragment) {
        getSupportFragmentManager().beginTransaction().add(dialogFragment, DIALOG_TAG).commitAllowingStateLoss();
    }

    /**
     * Dismisses the dialog shown last through showDialogFragment, if it is still there.
     */
    public void dismissDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Covers the content with a LoadingFragment showing the message for the state, filled with
     * args. Setting a new content view replaces it; HomeActivity removes it by its tag. The
     * returned listener moves the fragment's progress bar (shown for the uploading states).
     */
    public ProgressListener displayLoadingView(LoadingState loadingState, Object... args) {
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.loadingViewType = loadingState;
        loadingFragment.args = args;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(LOADING_TAG);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(android.R.id.content, loadingFragment, LOADING_TAG);
        transaction.commitAllowingStateLoss();
        return percent -> {
            View view = loadingFragment.getView();
            if (view != null) {
                ((ProgressBar) view.findViewById(R.id.progressbar_loading_horizontal)).setProgress(percent);
            }
        };
    }

    // endregion

    // region Messages

    public void showToast(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showMessage(String message) {
        showToast(message);
    }

    /**
     * A toast, so it stays visible when the activity finishes right after.
     */
    public void showErrorMessage(CharSequence message) {
        showToast(message);
    }

    public void showLoginResult(ConsumerLoginResult loginResult, String title) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.showTitleMessage(title, loginResult.getMessage());
        showDialogFragment(dialog);
    }

    // endregion

    // region Navigation

    /**
     * Opens the activity that ScreenRouter gives for the type (ScreenActivity for null) on the
     * uri, with the title, the form to post there, the extras as string extras and the bottom
     * navigation item of this screen. The result comes back under requestCode. The source tells
     * where the navigation starts; it does not change the intent.
     */
    public void openUri(Uri uri, String title, ScreenType screenType, Form form, HashMap<String, String> extras, int requestCode, NavigationSource source) {
        Intent intent = Intents.createIntent(this, uri, title, ScreenRouter.activityFor(screenType), form, selectedItemId);
        if (screenType != null) {
            intent.putExtra("extras:viewType", screenType.name());
        }
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        startActivityForResult(intent, requestCode);
    }

    public void openUri(Uri uri, String title, ScreenType screenType, NavigationSource source) {
        openUri(uri, title, screenType, null, null, REQUEST_SCREEN, source);
    }

    /**
     * The opened screen posts the form to its uri to get its content.
     */
    public void openUriWithForm(Uri uri, String title, ScreenType screenType, Form form, NavigationSource source) {
        openUri(uri, title, screenType, form, null, REQUEST_SCREEN, source);
    }

    /**
     * Opens a transaction-monitoring challenge. The challenge screen is fetched from the uri and
     * posts the form together with its own answers to monitoringUri; needLogout makes its success
     * log out.
     */
    public void openUriWithMonitoring(Uri uri, String title, ScreenType screenType, Form form, String monitoringUri, boolean needLogout, NavigationSource source) {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("extras:transactionMonitoringUrl", monitoringUri);
        extras.put("extras:transactionMonitoringNeedLogout", String.valueOf(needLogout));
        openUri(uri, title, screenType, form, extras, REQUEST_MONITORED_SCREEN, source);
    }

    public void openUriWithExtras(Uri uri, String title, ScreenType screenType, HashMap<String, String> extras, NavigationSource source) {
        openUri(uri, title, screenType, null, extras, REQUEST_SCREEN, source);
    }

    /**
     * The target is a screen name as in ListItem.content.
     */
    public void openUriString(String uri, String title, String target, NavigationSource source) {
        openUri(Uri.parse(uri), title, ScreenRouter.parseScreen(target), source);
    }

    public void openListItem(ListItem listItem, NavigationSource source) {
        openUri(listItem.getUri(), listItem.screenTitle, ScreenRouter.parseScreen(listItem.content), source);
    }

    public void openLink(Link link) {
        openUri(Uri.parse(link.uri), link.screenTitle, null, NavigationSource.Other);
    }

    /**
     * Asks before leaving the app for the link's url.
     */
    public void openExternalLink(ExternalLinkBundle externalLink) {
        CustomAlertDialog dialog = new CustomAlertDialog();
        dialog.configure(externalLink.label, getString(R.string.externallink_dialogmessage),
                (dialogInterface, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink.url))),
                getString(android.R.string.ok), getString(android.R.string.cancel));
        showDialogFragment(dialog);
    }

    /**
     * Goes to the home screen, closing the screens above it.
     */
    public void goToHome() {
        startActivity(Intents.createHomeIntent(this));
    }

    /**
     * Steps back from the screen shown on top: the last fragment transaction is undone, or the
     * activity finishes when there is none.
     */
    public void stepBack(Screen screen) {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    // endregion

    // region Logout

    /**
     * Ends the session: the timeout alarms are cancelled, the stored credentials and the login
     * result are dropped, and the login screen replaces every open screen.
     */
    public static void logout(Context context) {
        AlarmScheduler alarmScheduler = AlarmScheduler.getInstance(context.getApplicationContext());
        alarmScheduler.onAlarmRequest(AlarmScheduler.AlarmAction.Cancel, AlarmScheduler.AlarmReceiverType.Internal, context);
        alarmScheduler.onAlarmRequest(AlarmScheduler.AlarmAction.Cancel, AlarmScheduler.AlarmReceiverType.External, context);
        IdpRegistry.getInstance().clear();
        LoginSession.clearInstance();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The message is a toast, so it outlives the screens that the logout closes.
     */
    public static void logoutWithMessage(Activity activity, String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        logout(activity);
    }

    public void logoutUser() {
        logout(this);
    }

    // endregion

    // region Timeout alarms

    /**
     * Applies the action to the inactivity (internal) timeout; key and source name the caller for
     * the log.
     */
    public void scheduleInternalAlarm(String key, String source, AlarmScheduler.AlarmAction action) {
        Logger.info("Timeout", "%s.%s: %s internal alarm", key, source, action);
        AlarmScheduler.getInstance(getApplicationContext()).onAlarmRequest(action, AlarmScheduler.AlarmReceiverType.Internal, this);
    }

    /**
     * (Re)starts the inactivity timeout.
     */
    public void setAlarm(String key, String source) {
        scheduleInternalAlarm(key, source, AlarmScheduler.AlarmAction.Set);
    }

    /**
     * Stops the inactivity timeout.
     */
    public void cancelAlarm(String key, String source) {
        scheduleInternalAlarm(key, source, AlarmScheduler.AlarmAction.Cancel);
    }

    /**
     * Stops the background (external) timeout.
     */
    public void clearAlarm(String key, String source) {
        Logger.info("Timeout", "%s.%s: cancel external alarm", key, source);
        AlarmScheduler.getInstance(getApplicationContext()).onAlarmRequest(AlarmScheduler.AlarmAction.Cancel, AlarmScheduler.AlarmReceiverType.External, this);
    }

    // endregion
}
