package c.d.a.a;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Stand-in for the device-data collector of an RSA-style mobile SDK, kept under the obfuscated
 * name the app calls (c.d.a.a.f); the SDK is not served by any registry. Written from the calls
 * in LocationConfig: f.a(activity) gets the collector, a(properties) applies the settings,
 * a() returns the collected data as a string (sent base64-encoded in the "RsaFingerprint" header)
 * and b() releases the collector.
 *
 * The string is a small JSON object of facts about the device (android.os.Build, screen, locale,
 * time zone, network operator). At "Configuration-key" 2, the level LocationConfig uses and whose
 * other keys all concern the location, the last known location is added when a location
 * permission is granted and a fix is young and accurate enough ("Max-location-age-key" in
 * minutes, "Max-accuracy-key" in metres). "Add-timestamp-key" 1 adds the collection time.
 */
public class f {
    private static final int CONFIGURATION_WITH_LOCATION = 2;

    private static f instance;

    private Activity activity;
    private Properties properties = new Properties();

    private f(Activity activity) {
        this.activity = activity;
    }

    /** Returns the collector, bound to the given activity. */
    public static f a(Activity activity) {
        if (instance == null) {
            instance = new f(activity);
        }
        instance.activity = activity;
        return instance;
    }

    /** Applies the collection settings. */
    public void a(Properties properties) {
        this.properties = properties;
    }

    /** Collects the device data. */
    public String a() {
        JSONObject info = new JSONObject();
        try {
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkVersion", Build.VERSION.SDK_INT);

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            info.put("locale", Locale.getDefault().toLanguageTag());
            info.put("timeZone", TimeZone.getDefault().getID());

            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                info.put("networkOperator", telephony.getNetworkOperatorName());
            }

            if (getInt("Configuration-key", 0) >= CONFIGURATION_WITH_LOCATION) {
                Location location = lastKnownLocation();
                if (location != null) {
                    JSONObject place = new JSONObject();
                    place.put("latitude", location.getLatitude());
                    place.put("longitude", location.getLongitude());
                    place.put("accuracy", location.getAccuracy());
                    place.put("time", location.getTime());
                    info.put("location", place);
                }
            }

            if (getInt("Add-timestamp-key", 0) == 1) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                info.put("timestamp", format.format(new Date()));
            }
        } catch (JSONException ex) {
            // Only thrown for non-finite numbers; what was put so far is returned.
        }
        return info.toString();
    }

    /** Releases the collector. */
    public void b() {
        activity = null;
        properties = new Properties();
        instance = null;
    }

    /**
     * The most recent fix of any provider, or null without a location permission or when the
     * newest fix is older or less accurate than the settings allow.
     */
    private Location lastKnownLocation() {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            return null;
        }
        long maxAgeMillis = getInt("Max-location-age-key", 0) * 60_000L;
        int maxAccuracy = getInt("Max-accuracy-key", 0);
        if (maxAgeMillis > 0 && System.currentTimeMillis() - newest.getTime() > maxAgeMillis) {
            return null;
        }
        if (maxAccuracy > 0 && newest.hasAccuracy() && newest.getAccuracy() > maxAccuracy) {
            return null;
        }
        return newest;
    }

    private int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
