package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person does: logs in, taps what is shown, follows the screens it opens. */
abstract class JobsTestBase extends StandInTestBase {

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

    /** Scrolls the screen's list down, as a person swipes, until a row shows the text. */
    static void scrollTo(Activity activity, String text) {
        waitFor(() -> find(activity.getWindow().getDecorView(), ListView.class) != null);
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount() && find(list, text) == null; i++) {
            list.setSelection(i);
            waitFor(() -> true);
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen shows the text, then taps it (its row or nearest clickable parent). */
    static void tap(Activity activity, String text) {
        waitForText(activity, text);
        tapView(find(activity.getWindow().getDecorView(), text));
    }

    /** Taps the row or button of the dialog shown last that shows the text. */
    static void tapInDialog(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        tapView(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    private static void tapView(View view) {
        while (view != null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                waitFor(() -> true);
                return;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                waitFor(() -> true);
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        fail("nothing to tap");
    }

    static View find(View view, String text) {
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

    /** Taps a button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog shown last. */
    static void tapDialogButton(int which) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }
}
