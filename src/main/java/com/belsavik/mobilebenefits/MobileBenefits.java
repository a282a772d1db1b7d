/*
 * Application subclass that stores the application context in a static field on creation, then
 * starts analytics and the rate-the-app check. It also offers a static app-version lookup and an
 * instance check of the save-username setting in AppConfig.
 */
package com.belsavik.mobilebenefits;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.RateTheAppManager;

public class MobileBenefits extends Application {

    private static Context appContext;

    /**
     * Looks up this package's PackageInfo and returns its versionName, or null when the lookup
     * fails. onCreate must have run first, since a null context throws on getPackageName.
     */
    public static String getAppVersion() {
        Context context = getAppContext();
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null ? packageInfo.versionName : null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public boolean isSaveUsernameEnabled() {
        AppConfig appConfig = AppConfig.getInstance();
        return appConfig.getBoolean(AppConfig.enableSaveUsername);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers start, so static getAppContext callers get a context from here
        // on.
        appContext = getApplicationContext();

        AnalyticsManager.getInstance().start(getApplicationContext());
        RateTheAppManager.getInstance(this).checkYearAndVersion();
    }
}
