/*
 * Wraps the Adobe Mobile analytics SDK. It decides when to initialize the SDK, keeps the user's
 * privacy choice in both LoginPreferences and the SDK config, and maps app screen and action keys
 * to analytics names before tracking. start must run first, because it loads the loginPreferences
 * that the privacy and tracking paths read. Initialization can happen in start, trackActivity,
 * applyAnalyticsBundle or applyStartupBundle; which one applies depends on the blocked flag, the
 * stored status and the server's startup bundle. The started flag records that it has happened.
 * Privacy changes reach the SDK and preferences only after started is set.
 */
package com.belsavik.mobilebenefits.support;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import com.belsavik.mobilebenefits.BuildFlags;
import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ActionDefinition;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.AnalyticsBundleResult;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.AnalyticsProperty;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ClientScreenDefinition;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsProperty;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {
    /**
     * Maps a screen key to its analytics name; filled by applyStartupBundle and read by
     * trackScreenByKey.
     */
    private final        Map<String, String>          screenNames         = new HashMap<>();
    private final        Map<String, String>          actionNames         = new HashMap<>();
    /**
     * Extra values sent with lifecycle data, every state and every action. Both bundles write into
     * this map, so a later property with the same name overwrites the earlier one.
     */
    private final        Map<String, Object>          contextData         = new HashMap<>();
    /**
     * Volatile, so that the double-checked lazy creation in getInstance publishes a fully built
     * object to other threads.
     */
    private static       volatile AnalyticsManager    instance;
    private      Uri                                  privacyInfoUri;
    private      LoginPreferences                     loginPreferences;
    /**
     * Set only by initialize and never cleared. It gates privacy writes and lifecycle collection.
     */
    private      boolean                              started;
    /**
     * Taken from the StartupState singleton when this object is constructed.
     */
    private      StartupState                         startupState        = StartupState.getInstance();

    private AnalyticsManager() {

    }

    private void applyPrivacyStatus(MobilePrivacyStatus state) {
        // Before initialization nothing is written to preferences or the SDK, so a privacy change
        // made at that point is dropped.
        if (started) {
            loginPreferences.setAnalyticsStatus(state);
            Config.setPrivacyStatus(state);
        }
    }

    private void setOptIn(boolean optedIn) {
        applyPrivacyStatus(optedIn ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
    }

    private boolean isUnset(int number) {
        return number == 0;
    }

    private boolean isBelowLimit(int number, int limit) {
        return !isUnset(number) && number < limit;
    }

    private boolean isUnsetOrBelowLimit(int number, int limit) {
        // Examples: 0 gives true, 117 gives true, 118 gives false, 200 gives false.
        return isUnset(number) || isBelowLimit(number, limit);
    }

    private void initialize(Context context) {
        Config.setContext(context);
        // Every initialization clears the blocked flag, so a block set during syncPrivacyStatus
        // lasts only until some path initializes the SDK.
        loginPreferences.setAdobeAnalyticsBlocked(false);
        try {
            // If the config asset is missing or unreadable, the error is only logged and started
            // is still set to true.
            Config.overrideConfigStream(context.getAssets().open("ADBMobileConfig.json"));
        } catch (IOException e) {
            Logger.warn("Analytics", "Can't assign config file!", e);
        }
        started = true;
    }

    /**
     * Must run before any member that reads loginPreferences. The sync comes first so that a debug
     * block is set before the blocked check.
     */
    public void start(Context context) {
        loginPreferences = LoginPreferences.getInstance(context);
        syncPrivacyStatus();
        if (!loginPreferences.isAdobeAnalyticsBlocked()) {
            initialize(context);
        }
    }

    /**
     * A key with no mapping is returned unchanged, so the action is still tracked under its raw
     * key.
     */
    public String resolveActionName(String action) {
        return actionNames.containsKey(action) ? actionNames.get(action) : action;
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    private String resolveScreenName(String screen) {
        return screenNames.containsKey(screen) ? screenNames.get(screen) : screen;
    }

    private void syncPrivacyStatus() {
        // A stored code of 0 or below 118 counts as a migration. The code is then raised to 118,
        // so the next start does not count as a migration.
        boolean migrated = isUnsetOrBelowLimit(loginPreferences.getAdobeVersionCode(), 118);
        if(migrated) loginPreferences.setAdobeVersionCode(118);
        // Debug builds keep analytics blocked after a version code migration
        if(BuildFlags.debugMode && migrated) loginPreferences.setAdobeAnalyticsBlocked(true);
    }

    public Uri getPrivacyInfoUri() {
        return privacyInfoUri;
    }

    public void trackActivity(Activity activity) {
        if (!started) {
            // With no bundle applied yet, a stored opt-in on its own is enough to initialize on
            // the first tracked activity.
            if(loginPreferences.getAnalyticsStatus().equals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN)) {
                initialize(activity.getApplicationContext());
            }
        }

        if (started) {
            Config.collectLifecycleData(activity, contextData);
        }
    }

    public void applyAnalyticsBundle(AnalyticsBundleResult bundle, Context context) {
        if (!started) {
            // The startup bundle's allow flag alone decides whether to initialize here, regardless
            // of the user's choice in the bundle.
            if (startupState.getStartupAnalyticsBundle().analyticsAllowed) {
                initialize(context);
            }
        }

        // Read before setOptIn runs, since setOptIn may overwrite the stored status this line
        // checks.
        boolean optOutChanged = loginPreferences.getAnalyticsStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
        // The non-short-circuit OR evaluates both sides; either the startup bundle forbidding
        // analytics or the user not opting in means opt-out. Example: allowed true and optedIn
        // false gives opt-out.
        boolean isOptOut = !startupState.getStartupAnalyticsBundle().analyticsAllowed | !bundle.optedIn;

        if (isOptOut) {
            setOptIn(false);
        } else { // Opt IN
            if(optOutChanged) { // status was changed after opt-out, then we back again on opt-in
                // Written directly, so the stored status becomes opt-in even when the following
                // setOptIn is skipped because started is false.
                loginPreferences.setAnalyticsStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
            }
            setOptIn(true);
            // Set only on the opt-in branch; after an opt-out, the earlier URI, or null, stays in
            // place.
            privacyInfoUri = Uri.parse(bundle.analyticsPrivacyInfoScreenUrl);
            // Expects a non-null analyticsProperties list; unlike the startup bundle's lists, it
            // is iterated without a null check.
            for (AnalyticsProperty property : bundle.analyticsProperties) {
                contextData.put(property.name, property.value);
            }
        }
    }

    public void trackScreen(String screen) {
        trackScreenByKey(screen);
    }

    public void applyStartupBundle(Context context) {
        MobilePrivacyStatus privacyState = loginPreferences.getAnalyticsStatus();
        StartupAnalyticsBundle bundle = startupState.getStartupAnalyticsBundle();
        // A stored opt-out is kept whatever the server says. Any other stored status is replaced
        // by the startup bundle's allow flag, so an unknown status with analyticsAllowed true
        // becomes opt-in.
        if (privacyState != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            privacyState = bundle.analyticsAllowed
                    ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN
                    : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
        }

        if (privacyState.equals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN) && !started) {
                initialize(context);
        }

        // Runs after the initialization above, so an opt-in reaches preferences and the SDK; an
        // opt-out with started still false changes nothing.
        applyPrivacyStatus(privacyState);

        if (privacyState == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            return;
        }

        if (!started) {
            initialize(context);
        }

        List<ClientScreenDefinition> screenDefinitions = bundle.clientScreenDefinitions;
        // Each server list may be null. Definitions are merged into the existing maps, and a later
        // definition for the same key overwrites the earlier one.
        if (screenDefinitions != null) {
            for (ClientScreenDefinition definition : screenDefinitions) {
                screenNames.put(definition.key, definition.analyticsScreenName);
            }
        }

        List<ActionDefinition> actionDefinitions = bundle.actionDefinitions;
        if (actionDefinitions != null) {
            for (ActionDefinition definition : actionDefinitions) {
                actionNames.put(definition.key, definition.analyticsActionName);
            }
        }

        List<StartupAnalyticsProperty> properties = bundle.startupAnalyticsProperties;
        if (properties != null) {
            for (StartupAnalyticsProperty analyticsProperty : properties) {
                contextData.put(analyticsProperty.name, analyticsProperty.value);
            }
        }
    }

    public void trackAction(String action) {
        Analytics.trackAction(resolveActionName(action), contextData);
    }

    public boolean isOptedIn() {
        // Reads the SDK's current status, not the stored preference.
        return Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
    }

    public void resetPrivacyStatus() {
        // Like every privacy change routed through applyPrivacyStatus, this is dropped unless the
        // SDK has been started.
        applyPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
    }

    public void trackScreenByKey(String key) { trackRawScreen(resolveScreenName(key)); }

    public void flush() {
        // Only pauses the SDK's lifecycle collection, which trackActivity starts again through
        // collectLifecycleData.
        Config.pauseCollectingLifecycleData();
    }

    public void trackRawScreen(String screen) {
        // Takes an analytics name as it is and skips the key lookup.
        Analytics.trackState(screen, contextData);
    }

    public void optOut() {
        setOptIn(false);
        // This preference write does not depend on started, so the opt-out is remembered before
        // initialization. applyStartupBundle then keeps it, and trackActivity will not initialize
        // on it.
        loginPreferences.setAnalyticsStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
    }

}
