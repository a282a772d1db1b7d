/*
 * Receives the fingerprint dialog's success callback and moves the owning NavigationActivity on to
 * the fingerprint agreement forms. onAuthenticated builds that uri from the shared ServiceUris
 * singleton and opens it as a Generic screen, with an empty string and source Other. The only
 * state it holds is the activity given at construction.
 */
package com.belsavik.mobilebenefits.screenresponse;

import android.net.Uri;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity.NavigationSource;
import com.belsavik.mobilebenefits.dialogs.FingerprintAuthDialogFragment;
import com.belsavik.mobilebenefits.support.ServiceUris;

import javax.crypto.Cipher;

public class CipherAuthHandler implements FingerprintAuthDialogFragment.CipherCallback
{
    // Instance data

    private final NavigationActivity activity;

    // Constructors

    public CipherAuthHandler(NavigationActivity activity)
    {
        this.activity = activity;
    }

    // Public interface

    @Override
    public void onAuthenticated(Cipher cipher)
    {
        final ServiceUris serviceUris = ServiceUris.getInstance();
        final Uri uri = serviceUris.buildFingerprintAgreementFormsUri();
        activity.openUri(uri, "", ScreenType.Generic, NavigationSource.Other);
    }
}
