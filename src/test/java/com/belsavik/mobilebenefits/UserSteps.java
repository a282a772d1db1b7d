package com.belsavik.mobilebenefits;

import static com.belsavik.mobilebenefits.StandInTestBase.dialogTexts;
import static com.belsavik.mobilebenefits.StandInTestBase.visibleTexts;
import static com.belsavik.mobilebenefits.StandInTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.dbi.R;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What a person does with the app in the job tests: start it, type, tap, follow it to the next screen. */
final class UserSteps {

    private UserSteps() {
    }

    /** Starts the app from the launcher and waits for the login form. */
    static ActivityController<LoginActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the login screen with the intent the app built for it and waits for the login form. */
    static ActivityController<LoginActivity> launch(Intent intent) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.textinputedittext_login_username) != null);
        return controller;
    }

    /** Types username and password into the login form and taps Log In. */
    static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.textinputedittext_login_password)).setText(password);
        login.findViewById(R.id.button_login_primarybutton).performClick();
    }

    /** The next activity the given one starts, once the app's requests have led to it. */
    static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the n-th text field on the screen. */
    static void type(Activity activity, int n, String text) {
        List<View> fields = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        ((EditText) fields.get(n)).setText(text);
    }

    /** Taps the button with that label, scrolling the screen's list to it as a person would. */
    static void tap(Activity activity, String label) {
        click(find(activity, Button.class, label));
    }

    /** Taps the text, that is the nearest clickable view around it, scrolling the screen's list to it. */
    static void tapText(Activity activity, String text) {
        View v = find(activity, TextView.class, text);
        while (!v.isClickable() && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
        if (v.isClickable()) {
            click(v);
        } else {
            // A row of a list: the list hands the tap to its item click listener.
            ListView list = (ListView) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view of a type showing the text; the screen's lists scroll down page by page until it shows. */
    private static View find(Activity activity, Class<? extends TextView> type, String text) {
        for (int page = 0; page < 20; page++) {
            for (View v : views(activity.getWindow().getDecorView(), type, new ArrayList<>())) {
                if (text.contentEquals(((TextView) v).getText())) return v;
            }
            boolean scrolled = false;
            for (View v : views(activity.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
                ListView list = (ListView) v;
                if (list.getLastVisiblePosition() < list.getCount() - 1) {
                    list.setSelection(Math.max(list.getLastVisiblePosition(), list.getFirstVisiblePosition() + 1));
                    scrolled = true;
                }
            }
            if (!scrolled) break;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + text + " in " + visibleTexts(activity));
    }

    /** A touch on the screen that hits nothing in particular, as a glance-and-scroll does. */
    static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown last. */
    static void tapInDialog(String label) {
        for (View b : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (label.contentEquals(((Button) b).getText())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + dialogTexts());
    }

    /** Picks the entry that starts with the text from the list in the dialog shown last. */
    static void chooseInDialog(String entry) {
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).startsWith(entry)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no entry " + entry + " in " + dialogTexts());
    }

    /** The visible views of a type under a view, top to bottom. */
    static List<View> views(View view, Class<?> type, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }
}
