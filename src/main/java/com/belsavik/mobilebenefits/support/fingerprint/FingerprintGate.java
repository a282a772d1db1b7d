/*
 * Decides whether fingerprint login may be offered, and whenever it may not, removes the saved
 * fingerprint token, asking the server to revoke it when one exists. A single lazily created
 * instance is shared through getInstance.
 */
package com.belsavik.mobilebenefits.support.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.ServiceUris;

public class FingerprintGate {
    private static FingerprintGate instance;
    public boolean enabled = false;
    private FingerprintGate() {}

    public static FingerprintGate getInstance() {
        if (instance == null)
            instance = new FingerprintGate();

        return instance;
    }

    /**
     * Every condition must hold: the app config allows Android fingerprint, app auth is off, a
     * secure lock screen, fingerprint hardware, enrolled fingerprints and the USE_FINGERPRINT
     * permission. Any failure also clears saved data, so a simple check can revoke the token.
     */
    public boolean isAvailable(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

        if (!AppConfig.getInstance().getBoolean(AppConfig.canUseAndroidFingerprint) ||
                AppConfig.getInstance().getBoolean(AppConfig.appAuthIsEnabled) ||
                km == null || !km.isKeyguardSecure() ||
                !androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context).isHardwareDetected() ||
                !androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context).hasEnrolledFingerprints() ||
                androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {

            clearSavedData(context);
            return false;
        }
        return true;
    }

    public void clearSavedData(Context context) {
        LoginPreferences loginPreferences = LoginPreferences.getInstance(context);

        // A revoke request is sent only when a token is stored, but the local token is cleared in
        // either case.
        if (loginPreferences.hasFingerprintToken()) {
            String uri = ServiceUris.getInstance().buildRevokeFingerprintUri().toString();
            RestRequestTask.postEmptyBody(uri, byte[].class, false, null, IdpRegistry.getInstance().getEndpointByName(uri));
        }

        loginPreferences.clearFingerprintToken();
    }
}
