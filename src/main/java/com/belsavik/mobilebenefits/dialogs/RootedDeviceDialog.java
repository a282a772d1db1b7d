package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.dbi.R;

/**
 * This dialog has no buttons and cannot be cancelled, so once shown it stays up.
 */
public class RootedDeviceDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.all_titleerror);
        builder.setMessage(R.string.rooteddevicesnotallowed_dialogmessage);
        builder.setCancelable(false);
        // The dialog is given the fragment's flag when shown, not the builder's, so both are set.
        setCancelable(false);
        return builder.create();
    }
}
