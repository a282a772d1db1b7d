/*
 * Runs a fingerprint check bound to a caller-supplied Cipher and hands the unlocked cipher back
 * through CipherCallback. The scan starts in onResume with a fresh CancellationSignal. It is
 * cancelled in onPause or by the Cancel button, and either cancel also closes the dialog. Result
 * callbacks drive one shared pulse animation on the icon. A failure tints the icon and pulses, and
 * the tint then resets. A success swaps in a listener that shows the confirmed state, closes the
 * dialog when the pulse ends, and then passes the result's cipher to the callback. setCallback
 * must be called before the dialog resumes so the scan uses the intended cipher.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.dbi.R;

import javax.crypto.Cipher;

public class FingerprintAuthDialogFragment extends DialogFragment
{
    @SuppressWarnings("FieldCanBeLocal")
    private Cipher cipher;
    /**
     * Non-null only while a scan is running. cancelAuthentication and resetAuthentication clear
     * it, which stops onPause from cancelling a scan that has already ended.
     */
    private CancellationSignal cancellationSignal;
    private CipherCallback callback;

    /**
     * Set in onAttach and used for inflation, colours and toasts, so these work only while the
     * fragment is attached.
     */
    private Context context;
    private ImageView iconView;
    private ObjectAnimator pulseAnimator;

    public interface CipherCallback
    {
        void onAuthenticated(Cipher cipher);
    }

    private void setIconTint(int colorRes)
    {
        iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)));
    }

    private void showToast(CharSequence message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no scan is running, so pressing Cancel and then pausing cancels and
     * dismisses only once.
     */
    private void cancelAuthentication()
    {
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
            cancellationSignal = null;
            dismiss();
        }
    }

    /**
     * Used after the system itself has ended the scan, so there is nothing to cancel and the
     * signal is just dropped.
     */
    private void resetAuthentication()
    {
        cancellationSignal = null;
        dismiss();
    }

    public void setCallback(CipherCallback callback)
    {
        this.callback = callback;
    }

    /**
     * The one-argument setCallback keeps whatever cipher was set before.
     */
    public void setCallback(CipherCallback callback, Cipher cipher)
    {
        this.callback = callback;
        this.cipher = cipher;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setCancelable(false);

        View v = LayoutInflater.from(context).inflate(R.layout.dialogfragment_fingerprintauthentication, null);

        iconView = v.findViewById(R.id.imageview_fingerprintauthentication_icon);
        iconView.setAlpha(0.2f);

        // Alpha goes from 0.2 to full and back, matching the starting alpha of 0.2 above. If the
        // medium animation time is 400 ms, one pulse lasts 800 ms.
        pulseAnimator = ObjectAnimator.ofFloat(iconView, "alpha", 0.2f, 1.0f, 0.2f);
        pulseAnimator.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime) * 2);
        pulseAnimator.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());

        // This default listener restores the neutral tint after a failure pulse. A success removes
        // it first.
        pulseAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                setIconTint(R.color.fingerprintauthentication_neutral);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.fingerprintauthentication_message);
        builder.setView(v);
        builder.setCancelable(false);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                cancelAuthentication();
            }
        });

        return builder.create();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen stops the scan and closes the dialog.
        cancelAuthentication();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A cancelled signal stays cancelled, so each resume creates a new one.
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.from(context).authenticate(new FingerprintManagerCompat.CryptoObject(cipher), 0, cancellationSignal, new FingerprintAuthCallback(), null );
    }

    private class AuthSuccessListener extends AnimatorListenerAdapter
    {
        private FingerprintManagerCompat.AuthenticationResult authResult;

        AuthSuccessListener(FingerprintManagerCompat.AuthenticationResult result)
        {
            authResult = result;
        }

        @Override
        public void onAnimationStart(Animator animation)
        {
            Dialog dialog = getDialog();

            if (dialog != null)
            {
                dialog.setTitle(R.string.fingerprintauthentication_confirmed);
                setIconTint(R.color.fingerprintauthentication_success);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The dialog closes before the callback runs. A result without a crypto object passes
            // null to the callback.
            resetAuthentication();

            if (callback != null)
            {
                Cipher cipher = null;

                if (authResult != null && authResult.getCryptoObject() != null)
                {
                    cipher = authResult.getCryptoObject().getCipher();
                }

                callback.onAuthenticated(cipher);
            }
        }
    }

    private class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback
    {
        @Override
        public void onAuthenticationFailed()
        {
            Dialog dialog = getDialog();

            if (dialog != null)
            {
                dialog.setTitle(R.string.fingerprintauthentication_failed);
                setIconTint(R.color.fingerprintauthentication_failed);
                // When the pulse ends, its default listener returns the tint to neutral, so the
                // failure colour shows for one pulse only.
                pulseAnimator.start();
            }
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString)
        {
            // The attempt is over, so the dialog is dismissed without cancelling. The message is
            // shown for every code except a cancel.
            resetAuthentication();

            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            {
                showToast(errString);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString)
        {
            showToast(helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
        {
            // Dropping the neutral-reset listener keeps the success tint. The new listener sets
            // the confirmed state at the pulse's start and finishes at its end.
            pulseAnimator.removeAllListeners();
            pulseAnimator.addListener(new AuthSuccessListener(result));
            pulseAnimator.start();
        }
    }
}
