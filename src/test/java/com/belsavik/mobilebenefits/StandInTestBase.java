package com.belsavik.mobilebenefits;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import stubserver.StandInServer;

/** Starts the stand-in server on the port the app's settings name, and waits for the app's requests. */
public abstract class StandInTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(8443);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The app's process ends with the test: its process-wide singletons are dropped, so the next
     * test's app builds them afresh on its own context (as a new process would) instead of keeping
     * an earlier test's context, settings, alarms or session.
     */
    @After
    @SuppressWarnings("unchecked")
    public void endProcess() throws Exception {
        String[] singletons = {"common.session.cookie.SessionCookieStore", "LocationConfig", "support.fingerprint.FingerprintGate",
                "support.StartupState", "support.AuthInfoHolder", "support.FileCache", "support.LoginPreferences",
                "support.ServiceUris", "support.IdpRegistry", "support.LoginSession", "support.AnalyticsManager",
                "support.AuthTypeHelper", "support.RateTheAppManager", "support.AppConfig", "support.AlarmScheduler"};
        for (String name : singletons) {
            Field instance = Class.forName("com.belsavik.mobilebenefits." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field authState = AuthStateManager.class.getDeclaredField("instanceRef");
        authState.setAccessible(true);
        ((AtomicReference<WeakReference<?>>) authState.get(null)).set(new WeakReference<>(null));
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
