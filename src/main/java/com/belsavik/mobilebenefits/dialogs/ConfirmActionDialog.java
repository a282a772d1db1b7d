/*
 * Asks the user to confirm an action and, on OK, has the hosting ScreenActivity post an empty form
 * body to a stored address while showing the UpdatingExpense loading state. configure supplies the
 * address, title and message. onSaveInstanceState and onCreateDialog carry these values across a
 * system rebuild, and Cancel only closes the dialog.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.activity.ScreenActivity;

public class ConfirmActionDialog extends DialogFragment {
    private Uri uri;
    private String title;
    private String message;

    public void configure(Uri uri, String title, String message) {
        this.uri = uri;
        this.title = title;
        this.message = message;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog, or a rebuilt dialog comes
        // back with null values.
        outState.putParcelable("uri", uri);
        outState.putString("title", title);
        outState.putString("message", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt by the system gets back what configure set.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("uri");
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
        }
        // The host activity must be a ScreenActivity, or this cast throws. The activity is
        // captured here so that the OK listener can reach it later.
        final ScreenActivity activity = (ScreenActivity)getActivity();

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The dialog is dismissed first. An empty byte array is then sent as the body, so
                // the request carries nothing but the stored address.
                activity.postFormBytes(new byte[0], uri, LoadingState.UpdatingExpense);
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        return builder.create();
    }
}
