/*
 * Shows a message with the loading layout in a plain AlertDialog. The text comes from the
 * arguments set by newInstance.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.dbi.R;

public class LoadingDialogFragment extends DialogFragment
{
    public static LoadingDialogFragment newInstance(String message)
    {
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("Message", message);

        loadingDialogFragment.setArguments(arguments);

        return loadingDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialogfragment_loading, null);

        TextView textView = v.findViewById(R.id.textview_loading);
        // A fragment built without newInstance has no arguments for this lookup.
        textView.setText(getArguments().getString("Message"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(v);

        Dialog dialog = builder.create();
        // Only outside taps are blocked. The fragment stays cancelable, so the back key can still
        // close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
