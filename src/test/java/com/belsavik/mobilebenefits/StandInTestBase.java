package com.belsavik.mobilebenefits;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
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
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StandInServer;

/** Starts the stand-in server on the port the app's settings name, and waits for the app's requests. */
public abstract class StandInTestBase {
    protected StandInServer server;

    /**
     * The app keeps its state in singletons; Robolectric keeps classes loaded between tests, so they are dropped
     * after each test (the next test's Application.onCreate runs before any @Before).
     */
    @After
    @SuppressWarnings("unchecked")
    public void forgetAppSingletons() throws Exception {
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
    public static LoginActivity launchApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        waitFor(() -> !visibleTexts(login).isEmpty());
        return login;
    }

    /** Launches the app, logs in on the username/password screen and opens the home screen the app starts, once loaded. */
    public static HomeActivity loginAs(String username, String password) {
        LoginActivity login = launchApp();
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.textinputedittext_login_password)).setText(password);
        login.findViewById(R.id.button_login_primarybutton).performClick();
        HomeActivity home = (HomeActivity) startNext(login);
        waitFor(() -> !visibleTexts(home).contains(home.getString(R.string.loading_loggingin)));
        return home;
    }

    /** Starts the activity the given one started last (waiting for it), as Android would. */
    public static Activity startNext(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) shadowOf(intent).getIntentClass();
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> !visibleTexts(next).isEmpty());
        return next;
    }

    /** Runs the main looper until the condition holds; requests run on real background threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
