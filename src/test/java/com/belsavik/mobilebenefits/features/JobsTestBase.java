package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person does: logs in, taps what is shown, follows the screens it opens. */
abstract class JobsTestBase extends StandInTestBase {

    /** Logs in through the launcher's login screen and returns the home screen it opens. */
    HomeActivity loginAs(String user, String password) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        waitFor(() -> login.findViewById(R.id.textinputedittext_login_username) != null
                && login.findViewById(R.id.textinputedittext_login_username).isShown());
        ((EditText) login.findViewById(R.id.textinputedittext_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.textinputedittext_login_password)).setText(password);
        login.findViewById(R.id.button_login_primarybutton).performClick();
        HomeActivity home = next(login, HomeActivity.class);
        waitFor(() -> visibleTexts(home).contains("Accounts"));
        return home;
    }

    /** Taps Profile in the bottom navigation (its label shows only once selected). */
    static ProfileActivity openProfile(Activity activity) {
        activity.findViewById(R.id.bottom_navigation).findViewById(2).performClick();
        return next(activity, ProfileActivity.class);
    }

    /** Starts, as Android would, the activity of that type that the screen started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Waits until the screen shows the text, then taps it (its row or nearest clickable parent). */
    static void tap(Activity activity, String text) {
        waitForText(activity, text);
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        fail("nothing to tap at " + text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** The text field of a form whose label (hint) starts with the text. */
    static EditText field(Activity activity, String label) {
        waitFor(() -> findField(activity.getWindow().getDecorView(), label) != null);
        return findField(activity.getWindow().getDecorView(), label);
    }

    private static EditText findField(View view, String label) {
        if (view instanceof TextInputLayout && view.isShown() && String.valueOf(((TextInputLayout) view).getHint()).startsWith(label)) {
            return ((TextInputLayout) view).getEditText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> visibleTexts(activity).stream().anyMatch(shown -> shown.trim().equals(text)));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + visibleTexts(activity), e);
        }
    }

    /** The texts of the dialog shown last, once it shows. */
    static java.util.List<String> dialogTexts() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        java.util.List<String> texts = new java.util.ArrayList<>();
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        collectTexts(decor, texts);
        return texts;
    }

    private static void collectTexts(View view, java.util.List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps a button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog shown last. */
    static void tapDialogButton(int which) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }
}
