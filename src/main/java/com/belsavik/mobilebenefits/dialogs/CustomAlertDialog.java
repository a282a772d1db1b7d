/*
 * Shows a title and message with two caller-labelled buttons. The positive button runs the
 * caller's listener, and the negative button only closes the dialog. All values come from
 * configure, which must run before the dialog is shown, and none of them is written to saved
 * state.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class CustomAlertDialog extends DialogFragment {
    private String title;
    private String message;
    private DialogInterface.OnClickListener positiveListener;
    private String positiveLabel;
    private String negativeLabel;

    public void configure(String title, String message, DialogInterface.OnClickListener positiveListener, String positiveLabel, String negativeLabel) {
        this.title = title;
        this.message = message;
        this.positiveListener = positiveListener;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, positiveListener);
        // An empty listener is enough here, because an AlertDialog button closes the dialog after
        // its listener returns.
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        return builder.create();
    }
}
