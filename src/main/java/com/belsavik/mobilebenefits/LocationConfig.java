/*
 * Lazily creates one shared holder of location settings, reads them once from AppConfig, and on
 * refresh turns them into string Properties passed to a c.d.a.a.f instance, storing the string
 * that its a() returns. Field defaults stand whenever AppConfig cannot supply a value. refresh
 * collects only when AuthTypeHelper.isRsaIdp() is true, and getTrackingResult returns the last
 * collected string, or null before any collection.
 */
package com.belsavik.mobilebenefits;

import android.app.Activity;

import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.AuthTypeHelper;

import java.util.Properties;

public class LocationConfig {
    private static LocationConfig instance;

    /**
     * Defaults; loadSettings overwrites every field here but configuration, which stays 2 because
     * nothing in this class assigns it.
     */
    private int configuration = 2;
    private int timeout = 2;
    private int bestLocationAge = 3;
    private int maxLocationAge = 2;
    private int maxAccuracy = 100;
    private int addTimestamp = 1;
    private String trackingResult;

    private LocationConfig() {
        loadSettings();
    }

    private int getAddTimestamp() {
        return addTimestamp;
    }

    private String collectLocation(Activity activity) {
        // The result string is read from the same instance before b() is called on it.
        c.d.a.a.f rsa = c.d.a.a.f.a(activity);
        Properties properties = buildProperties();
        rsa.a(properties);
        String result = rsa.a();
        rsa.b();
        return result;
    }

    private int getBestLocationAge() {
        return bestLocationAge;
    }

    /**
     * Created on the first call, and the settings are read only then, so later AppConfig changes
     * do not reach this instance.
     */
    public static LocationConfig getInstance() {
        if (instance == null) {
            instance = new LocationConfig();
        }
        return instance;
    }

    private int getMaxAccuracy() {
        return maxAccuracy;
    }

    private int getMaxLocationAge() {
        return maxLocationAge;
    }

    private int getConfiguration() {
        return configuration;
    }

    /**
     * Each value becomes decimal text through + "", so a timeout of 2 is stored as "2" under
     * Timeout-key.
     */
    private Properties buildProperties() {
        Properties properties = new Properties();
        properties.setProperty("Configuration-key", getConfiguration() + "");
        properties.setProperty("Timeout-key", getTimeout() + "");
        properties.setProperty("Best-location-age-key", getBestLocationAge() + "");
        properties.setProperty("Max-location-age-key", getMaxLocationAge() + "");
        properties.setProperty("Add-timestamp-key", getAddTimestamp() + "");
        properties.setProperty("Max-accuracy-key", getMaxAccuracy() + "");
        return properties;
    }

    private int getTimeout() {
        return timeout;
    }

    private void loadSettings() {
        // The reads share one try and run in order: if the max-accuracy read throws, timeout and
        // both ages keep their loaded values while maxAccuracy and addTimestamp keep their
        // defaults.
        try {
            timeout = AppConfig.getInstance().getInt(AppConfig.rsaTimeout);

            bestLocationAge = AppConfig.getInstance().getInt(AppConfig.rsaBestLocationAge);
            maxLocationAge = AppConfig.getInstance().getInt(AppConfig.rsaMaxLocationAge);

            maxAccuracy = AppConfig.getInstance().getInt(AppConfig.rsaMaxAccuracy);

            addTimestamp = AppConfig.getInstance().getInt(AppConfig.rsaAddTimeStamp);

            AppConfig.getInstance().getInt(AppConfig.rsaSilentPeriod);


        } catch (Exception ignored) {
        }

    }

    public String getTrackingResult() {
        return trackingResult;
    }

    /**
     * When isRsaIdp() is false the earlier trackingResult is kept, which is null if nothing was
     * ever collected.
     */
    public void refresh(Activity activity) {
        if(AuthTypeHelper.getInstance().isRsaIdp()) {
            trackingResult = collectLocation(activity);
        }
    }
}
