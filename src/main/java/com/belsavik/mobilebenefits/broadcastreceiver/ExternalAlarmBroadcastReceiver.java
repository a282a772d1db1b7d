package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.Context;
import android.content.Intent;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.common.session.cookie.SessionCookieStore;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoginPreferences;

/**
 * Receives the external timeout alarm and clears the session data.
 */
public class ExternalAlarmBroadcastReceiver extends BaseAlarmReceiver {

    /**
     * Clears investment sign-in, file cache, identity-provider registry, auth state and cookies,
     * then flags the external timeout in login preferences. If clearState throws on a failed
     * write, the steps after it don't run.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Timeout", "External ALARM!");

        // Sign out from HSA Investments
        HsaInvestmentsFragment.InvestmentLogout(context);

        FileCache.getInstance(context).clearAll();

        IdpRegistry.getInstance().clear();

        // Clear auth state
        AuthStateManager.getInstance(context).clearState();

        // Also flush the cookies
        HsaInvestmentsFragment.flushCookies();

        // Externally timed out
        LoginPreferences.getInstance(context).setExternalTimeoutElapsed(true);

        SessionCookieStore.getInstance(context).clear();
    }
}
