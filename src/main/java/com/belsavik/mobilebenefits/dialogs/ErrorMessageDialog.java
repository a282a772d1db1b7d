/*
 * Shows an error title from resources above a caller-given message, with a single OK button that
 * closes the dialog. The message set by setMessage is written to saved state and read back in
 * onCreateDialog, so it survives the system rebuilding the dialog.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.dbi.R;

public class ErrorMessageDialog extends DialogFragment {
    private String message;

    /** Configures the dialog. This must be done before the dialog is shown. */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreateDialog.
        outState.putString("message", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt by the system gets back the message that setMessage set.
        if (savedInstanceState != null)
            message = savedInstanceState.getString("message");
        // The listener only closes the dialog, and nothing else reacts when the user acknowledges
        // the error.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.all_titleerror);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, okListener);
        return builder.create();
    }
}
