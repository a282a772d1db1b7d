/*
 * Reads and writes one int in SharedPreferences under a fixed key. The getValue and setValue
 * methods are shaped like a Kotlin property delegate, and their receiver and property arguments
 * are only checked for null.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class IntPreference {
    private final String key;
    private final SharedPreferences preferences;

    public IntPreference(String key, SharedPreferences preferences) {
        Intrinsics.checkParameterIsNotNull(key, "name");
        Intrinsics.checkParameterIsNotNull(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public int getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");

        // A key that was never written reads as 0, and callers cannot tell that apart from a
        // stored 0.
        return preferences.getInt(key, 0);
    }

    public void setValue(Object thisRef, KProperty<?> property, int value) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");

        preferences.edit().putInt(key, value).apply();
    }
}
