/*
 * Shows a message under a title given as a string resource id, with one OK button. That button
 * runs the caller's listener or, if there is none, closes the dialog.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ResourceMessageDialog extends DialogFragment {
    private DialogInterface.OnClickListener okListener;

    public void configure(int titleResId, String message, DialogInterface.OnClickListener okListener) {
        this.okListener = okListener;

        // The title id and message go into the fragment arguments, which the fragment manager
        // restores after a rebuild. The listener is kept only in this object.
        Bundle bundle = new Bundle();
        bundle.putInt("TitleResId", titleResId);
        bundle.putString("Message", message);
        setArguments(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This fallback covers a null listener passed to configure, and also a rebuilt dialog
        // whose listener was not restored.
        if(okListener == null)
            okListener = (dialog, which) -> dismiss();

        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(arguments.getInt("TitleResId"));
        builder.setMessage(arguments.getString("Message"));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, okListener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
