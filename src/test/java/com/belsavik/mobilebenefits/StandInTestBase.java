package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.common.session.cookie.SessionCookieStore;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.AlarmScheduler;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.AuthInfoHolder;
import com.belsavik.mobilebenefits.support.AuthTypeHelper;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.LoginSession;
import com.belsavik.mobilebenefits.support.RateTheAppManager;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintGate;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StandInServer;

/**
 * Starts the stand-in server on the port the app's settings name, and drives the app as a person does in the
 * tests: start it, log in, tap what shows a text, type into a field, follow the screens it opens, answer its dialogs.
 */
public abstract class StandInTestBase {
    protected StandInServer server;

    /**
     * The app keeps its state in singletons; Robolectric keeps classes loaded between tests, so they are dropped
     * after each test (the next test's Application.onCreate runs before any @Before). First the requests the app still
     * runs (one after another, on AsyncTask's serial executor) answer and are handled, so that no late answer reaches
     * this test's screens during the next test, without the singletons they need.
     */
    @After
    @SuppressWarnings("unchecked")
    public void forgetAppSingletons() throws Exception {
        waitFor(() -> {
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null && shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
        Class<?>[] singletons = {AppConfig.class, StartupState.class, ServiceUris.class, IdpRegistry.class, LoginSession.class,
                LoginPreferences.class, AuthTypeHelper.class, AuthInfoHolder.class, FingerprintGate.class, AlarmScheduler.class,
                AnalyticsManager.class, RateTheAppManager.class, FileCache.class, LocationConfig.class, SessionCookieStore.class};
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field ref = AuthStateManager.class.getDeclaredField("instanceRef");
        ref.setAccessible(true);
        ((AtomicReference<WeakReference<?>>) ref.get(null)).set(new WeakReference<>(null));
        // FileProvider caches its roots, which lie in each test's own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(8443);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app from the launcher and waits until the start-up settings have shaped the first screen. */
    public static ActivityController<LoginActivity> launchApp() {
        return launchApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the login screen with the intent the app built for it and waits until it shows its first screen. */
    public static ActivityController<LoginActivity> launchApp(Intent intent) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        waitFor(() -> !visibleTexts(controller.get()).isEmpty());
        return controller;
    }

    /** Types username and password into the login form and taps its primary button (Log In). */
    public static void logIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.textinputedittext_login_password)).setText(password);
        login.findViewById(R.id.button_login_primarybutton).performClick();
    }

    /** Launches the app, logs in on the username/password screen and opens the home screen the app starts, once loaded. */
    public static HomeActivity loginAs(String username, String password) {
        LoginActivity login = launchApp().get();
        logIn(login, username, password);
        HomeActivity home = next(login, HomeActivity.class);
        waitFor(() -> !visibleTexts(home).contains(home.getString(R.string.loading_loggingin)));
        return home;
    }

    /** The next activity the given one starts, once the app's requests have led to it. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as Android does, and waits until it shows something. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        Class<? extends Activity> type = (Class<? extends Activity>) shadowOf(intent).getIntentClass();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> !visibleTexts(activity).isEmpty());
        return activity;
    }

    /** Starts the activity the given one starts next, which must be of that type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertNotNull(intent.toString(), intent.getComponent());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(open(intent));
    }

    /** Back from a screen: it finishes, and its opener gets the result as the system hands it on. */
    public static void back(Activity screen, Activity opener) {
        screen.onBackPressed();
        idle();
        assertTrue(screen.isFinishing());
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Runs the main looper until the condition holds; requests run on real background threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> visibleTexts(activity).stream().anyMatch(shown -> shown.trim().equals(text)));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + visibleTexts(activity), e);
        }
    }

    /** The texts a person sees on the activity's window, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the dialog shown last, while it shows (else none). */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Waits until the screen shows the text, scrolling its list to it as a person swipes, then taps it (its row or nearest clickable parent). */
    public static void tap(Activity activity, String text) {
        View window = activity.getWindow().getDecorView();
        waitFor(() -> find(window, text) != null || scrollTo(activity, text));
        tapView(find(window, text));
    }

    /** Taps the row or button that shows the text in the dialog shown last, once it shows. */
    public static void tapInDialog(String text) {
        waitFor(() -> dialogTexts().stream().anyMatch(shown -> shown.trim().equals(text)));
        tapView(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** Types into the text field whose label (hint) starts with the text, scrolling the screen's list to it, as a person types into it. */
    public static void type(Activity activity, String label, String text) {
        View window = activity.getWindow().getDecorView();
        waitFor(() -> field(window, label) != null || scrollTo(activity, label));
        EditText field = field(window, label);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Picks the date in the date picker dialog, once it shows, and taps its OK. */
    public static void pickDate(LocalDate date) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills in the claim form that "File a claim" opens: the account it is paid from, provider, amount, date of service and category. */
    public static void fillClaim(Activity form, String account, String provider, String amount, LocalDate date, String category) {
        tap(form, "Pay from *");
        tapInDialog(account);
        type(form, "Provider *", provider);
        type(form, "Amount *", amount);
        tap(form, "Date of service *");
        pickDate(date);
        tap(form, "Category *");
        tapInDialog(category);
    }

    /** A touch on the screen that hits nothing in particular, as a glance-and-scroll does. */
    public static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        idle();
    }

    /** The bottom navigation's entries, in order. */
    public static List<String> navEntries(Activity activity) {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /** Taps the bottom navigation entry with that title (its label shows only once selected). */
    public static void navTap(Activity activity, String title) {
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        int entry = navEntries(activity).indexOf(title);
        assertTrue("no entry " + title + " in " + navEntries(activity), entry >= 0);
        ((ViewGroup) navigation.getChildAt(0)).getChildAt(entry).performClick();
        idle();
    }

    /** Taps Profile in the bottom navigation and opens the profile. */
    public static ProfileActivity openProfile(Activity activity) {
        navTap(activity, "Profile");
        return next(activity, ProfileActivity.class);
    }

    /** Scrolls the screen's list down from its top, as a person swipes, until a row shows the text or a field of that label; true if one does. */
    public static boolean scrollTo(Activity activity, String text) {
        ListView list = listView(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getCount() && find(list, text) == null && field(list, text) == null; i++) {
            list.setSelection(i);
            idle();
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        return list != null && (find(list, text) != null || field(list, text) != null);
    }

    /** The screen's list, once it shows. */
    public static ListView listView(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapView(View view) {
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                idle();
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        fail("nothing to tap");
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText field(View view, String label) {
        if (view instanceof TextInputLayout && view.isShown() && String.valueOf(((TextInputLayout) view).getHint()).startsWith(label)) {
            return ((TextInputLayout) view).getEditText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
