/*
 * Receives the outcome of encrypting a fingerprint token and reports it in a dialog, unless the
 * activity is already finishing. A successful encryption shows a success title with the login
 * result's message.
 */
package com.belsavik.mobilebenefits.screenresponse;

import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintCrypto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

class LoginResultCallback implements FingerprintCrypto.EncryptCallback
{
    private final ConsumerLoginResult loginResult;
    private final NavigationActivity activity;

    public LoginResultCallback(ConsumerLoginResult loginResult, NavigationActivity activity)
    {
        this.loginResult = loginResult;
        this.activity = activity;
    }

    @Override
    public void onResult(FingerprintCrypto.EncryptResult encryptResult)
    {
        if (!activity.isFinishing())
        {
            Throwable error = encryptResult.getError();

            // Both stay null when encryption returned an error, so the dialog shows neither a
            // title nor a message, and the error itself is not displayed.
            String title = null;
            String message = null;
            if (error == null)
            {
                title = activity.getString(R.string.all_titlesuccess);
                message = this.loginResult.getMessage();
            }

            ErrorDialogFragment df = new ErrorDialogFragment();
            df.showMessageWithNavigation(title, message, false, true);
            activity.showDialogFragment(df);
        }
    }
}
