package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;

import org.robolectric.Robolectric;

/** Drives the app as a person does: log in, tap what shows a text, follow the intents it starts. */
abstract class ScreenTestSupport extends StandInTestBase {

    /** Logs in through the app's login screen (StandInTestBase.loginAs); returns the home screen once its cards show. */
    HomeActivity login(String user, String password) {
        HomeActivity home = loginAs(user, password);
        waitFor(() -> visibleTexts(home).contains("Accounts"));
        return home;
    }

    /** Waits for the activity that `from` starts next, checks its class and starts it from that intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertNotNull(intent.getComponent());
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Back from a screen: it finishes, and its opener gets the result as the system hands it on. */
    static void back(Activity screen, Activity opener) {
        screen.onBackPressed();
        idle();
        org.junit.Assert.assertTrue(screen.isFinishing());
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> visibleTexts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(activity), e);
        }
    }

    /** Scrolls the screen's list down until a row shows the text, as a person swipes. */
    static void scrollTo(Activity activity, String text) {
        waitFor(() -> listView(activity.getWindow().getDecorView()) != null);
        android.widget.ListView list = listView(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getCount() && find(list, text) == null && findHint(list, text) == null; i++) {
            list.setSelection(i);
            idle();
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
    }

    /** Swipes the screen's list up, finger held still before lifting, until its last row shows. */
    static void swipeToEnd(Activity activity) {
        android.widget.ListView list = listView(activity.getWindow().getDecorView());
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            float x = list.getWidth() / 2f, from = list.getHeight() * 0.8f, to = list.getHeight() * 0.2f;
            long t = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 50, android.view.MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
            }
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1500, android.view.MotionEvent.ACTION_MOVE, x, to, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1510, android.view.MotionEvent.ACTION_UP, x, to, 0));
            idle();
        }
    }

    /** Types into the text field that shows the hint, as a person types into it. */
    static void type(Activity activity, String hint, String text) {
        scrollTo(activity, hint);
        View layout = findHint(activity.getWindow().getDecorView(), hint);
        assertNotNull("no field " + hint, layout);
        EditText field = ((com.google.android.material.textfield.TextInputLayout) layout).getEditText();
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private static View findHint(View view, String hint) {
        if (view instanceof com.google.android.material.textfield.TextInputLayout
                && hint.contentEquals(((com.google.android.material.textfield.TextInputLayout) view).getHint())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the date in the date picker dialog shown last and taps its OK. */
    static void pickDate(java.time.LocalDate date) {
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The bottom navigation's entries, in order. */
    static java.util.List<String> navEntries(Activity activity) {
        android.view.Menu menu = ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    /** Taps the bottom navigation entry with that title. */
    static void navTap(Activity activity, String title) {
        com.google.android.material.bottomnavigation.BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        android.view.Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((ViewGroup) nav.getChildAt(0)).getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in " + navEntries(activity));
    }

    /** Taps the row or button that shows the text: a list row through its list, else the nearest clickable view. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        tapView(view);
    }

    static void tapView(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap");
    }

    static android.widget.ListView listView(View view) {
        if (view instanceof android.widget.ListView && view.isShown()) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = listView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog fragment shown on the activity, once it is there. */
    static DialogFragment dialog(FragmentActivity activity) {
        DialogFragment[] found = new DialogFragment[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) found[0] = (DialogFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the dialog's button (or row) that shows the text. */
    static void press(DialogFragment dialog, String text) {
        View view = find(dialog.getDialog().getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + texts(dialog), view);
        tapView(view);
    }

    /** The texts of the dialog's window. */
    static java.util.List<String> texts(DialogFragment dialog) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collectTexts(dialog.getDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, java.util.List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
