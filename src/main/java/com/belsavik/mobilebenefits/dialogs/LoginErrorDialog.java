package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.LoginPreferences;

/**
 * Shown when a login attempt fails. Dismissal is handled in onDismiss, so the OK button only needs
 * to close the dialog.
 */
public class LoginErrorDialog extends DialogFragment {
    /**
     * These fields are held only in memory, so configure must be called on every new instance
     * before it is shown.
     */
    private String message;
    private boolean clearSessionOnDismiss;

    /** Configures the dialog. This must be done before the dialog is shown. */
    public void configure(String message, String status) {
        this.message = message;
        this.clearSessionOnDismiss = ErrorDialogFragment.isLockedOutStatus(status);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.all_titleerror));
        builder.setMessage(message);
        builder.setCancelable(false);
        // An AlertDialog button dismisses the dialog by itself, which then runs onDismiss.
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> { });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog must be hosted by a LoginActivity, or this cast throws.
        LoginActivity activity = (LoginActivity)getActivity();
        // The activity is null when the fragment is already detached, so there is nothing to
        // route.
        if(activity == null)
            return;

        // If the user is locked out then clear the session and route back to the initial
        // login screen. Otherwise, stay on the login screen.
        if(clearSessionOnDismiss) {
            LoginPreferences preferences = LoginPreferences.getInstance(activity);
            preferences.clearTicket();
            activity.routeToLoginScreen();
        } else {
            activity.routeToLoginScreen();
        }
    }
}
