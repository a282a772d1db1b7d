package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;

/**
 * Confirms deleting the expense at deleteUri. setDeleteUri must be called before the user can press
 * OK, and the host must be a ScreenActivity.
 */
public class DeleteExpenseDialogFragment extends DialogFragment
{
    private Uri deleteUri;

    public void setDeleteUri(Uri deleteUri)
    {
        this.deleteUri = deleteUri;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", deleteUri);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A dialog rebuilt by the system gets back the uri that setDeleteUri set.
        if (savedInstanceState != null)
            deleteUri = savedInstanceState.getParcelable("imageUri");

        final ScreenActivity activity = (ScreenActivity)getActivity();

        // Listener - user requested delete expense
        DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The request body is empty. The delete is identified only by deleteUri and the
                // DeletingExpense loading state.
                byte[] data = new byte[0];
                activity.postFormBytes(data, deleteUri, LoadingState.DeletingExpense);
            }
        };

        // Listener  - do nothing
        DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder;

        // Create dialog box to confirm request to delete expense from user
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deleteexpense_title);
        builder.setMessage(R.string.deleteexpense_confirmationmessage);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, yesClickListener);
        builder.setNegativeButton(android.R.string.cancel, noClickListener);
        return builder.create();
    }
}
