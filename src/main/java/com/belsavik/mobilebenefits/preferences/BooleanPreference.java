/*
 * Reads and writes one boolean in SharedPreferences under a fixed key. The getValue and setValue
 * methods are shaped like a Kotlin property delegate, and their receiver and property arguments
 * are only checked for null.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class BooleanPreference {
    private final String key;
    private final SharedPreferences preferences;

    public BooleanPreference(String key, SharedPreferences preferences) {
        Intrinsics.checkParameterIsNotNull(key, "name");
        Intrinsics.checkParameterIsNotNull(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public void setValue(Object thisRef, KProperty<?> property, boolean value) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");

        // apply makes the new value visible to readers at once and writes it to disk in the
        // background.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");

        // A key that was never written reads as false.
        return preferences.getBoolean(key, false);
    }
}
