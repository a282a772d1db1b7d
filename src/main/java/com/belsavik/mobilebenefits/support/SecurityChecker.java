/*
 * isDeviceRooted joins three private checks with a short-circuit OR. The build-tag test runs
 * first, then the file probes, and the package lookups run only when both earlier checks find
 * nothing. Nothing is cached, so each call probes the file system and package manager again, and
 * the first hit ends the search.
 */
package com.belsavik.mobilebenefits.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Looks for signs that the device is rooted: a build signed with test keys, an su binary in one of
 * the usual places, or an installed root manager app.
 */
public class SecurityChecker {

    /**
     * A path counts when anything exists there, file or directory. The last entry names an app
     * package file rather than an su binary.
     */
    private static final String[] suPaths = {
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk"
    };

    private static final String[] rootPackages = {
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.topjohnwu.magisk"
    };

    private SecurityChecker() {
    }

    public static boolean isDeviceRooted(Context context) {
        return hasTestKeys() || hasSuFile() || hasRootPackage(context);
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        // A null Build.TAGS counts as not rooted. The match is a substring test, so any tag list
        // containing "test-keys" matches.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuFile() {
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasRootPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : rootPackages) {
            try {
                // The return is reached only when getPackageInfo finds the package, because a
                // missing one throws NameNotFoundException. A flags value of 0 asks for no extra
                // details.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
