/*
 * Reads and writes one string in SharedPreferences under a fixed key. The getValue and setValue
 * methods are shaped like a Kotlin property delegate.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class StringPreference {
    private final String key;
    private final SharedPreferences preferences;

    public StringPreference(String key, SharedPreferences preferences) {
        Intrinsics.checkParameterIsNotNull(key, "name");
        Intrinsics.checkParameterIsNotNull(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public String getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");

        String string = preferences.getString(key, "");
        // A key that was never written reads as an empty string. The null check means getValue
        // never returns null, even if getString does.
        return string != null ? string : "";
    }

    public void setValue(Object thisRef, KProperty<?> property, String string) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");
        // A null string is rejected by throwing before anything is written.
        Intrinsics.checkParameterIsNotNull(string, "s");

        preferences.edit().putString(key, string).apply();
    }
}
