/*
 * Confirms that the user wants to reset a forgotten passcode. OK clears the saved login ticket and
 * opens the login activity. Cancel closes the dialog and then sends a LoginActivity host on to its
 * login screen. The dialog cannot be cancelled by back presses or outside taps.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.LoginPreferences;

public class ForgotPasscodeDialogFragment extends DialogFragment
{
    public ForgotPasscodeDialogFragment()
    {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The host is cast to NavigationActivity when the dialog is built, so this dialog must be
        // shown from such an activity.
        DialogInterface.OnClickListener yesClickListener = new LogoutClickListener((NavigationActivity) getActivity());

        DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The routing happens only when the host is a LoginActivity. Any other host just
                // sees the dialog close.
                if( getActivity() instanceof LoginActivity )
                {
                    ((LoginActivity)getActivity()).routeToLoginScreen();
                }
            }
        };

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.all_forgotpasscodetitle);
        builder.setMessage(R.string.changepasscode_dialogmessage);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, yesClickListener);
        builder.setNegativeButton(android.R.string.cancel, noClickListener);
        return builder.create();
    }

    private class LogoutClickListener implements DialogInterface.OnClickListener
    {
        NavigationActivity activity;

        LogoutClickListener(NavigationActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // The ticket is cleared before LoginActivity starts, so the login screen does not see
            // the old ticket.
            LoginPreferences.getInstance(activity).clearTicket();

            Intent intent = new Intent(activity, LoginActivity.class);
            startActivity(intent);

            dialog.dismiss();
        }
    }

}
