/*
 * Asks whether to turn on fingerprint sign-in and stores the answer in the shared FingerprintGate
 * instance. In both cases it sends a LoginActivity host on to its login screen. The dialog cannot
 * be cancelled, so the user must press one of the two buttons.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintGate;

public class FingerprintAdDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                FingerprintGate fpGate = FingerprintGate.getInstance();
                // The gate is a singleton, so any later reader of the same instance sees this
                // choice.
                fpGate.enabled = true;

                if( getActivity() instanceof LoginActivity )
                {
                    ((LoginActivity)getActivity()).routeToLoginScreen();
                }
            }
        };

        DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                FingerprintGate fpGate = FingerprintGate.getInstance();
                fpGate.enabled = false;

                // Declining routes on just as accepting does, so the user is not left on this
                // screen. A host of any other type gets no routing.
                if( getActivity() instanceof LoginActivity )
                {
                    ((LoginActivity)getActivity()).routeToLoginScreen();
                }
            }
        };

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fingerprintad_title);
        builder.setMessage(R.string.fingerprintad_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.all_dialogyes), yesClickListener);
        builder.setNegativeButton(getString(R.string.all_dialogno), noClickListener);
        return builder.create();
    }
}
