package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import d.f0.d.j;
import d.i0.l;

/**
 * thisRef and property never choose the key.
 */
public final class IntPreference {
    private final String key;
    private final SharedPreferences preferences;

    public IntPreference(String key, SharedPreferences preferences) {
        j.b(key, "name");
        j.b(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public int getValue(Object thisRef, l<?> property) {
        j.b(thisRef, "thisRef");
        j.b(property, "property");

        // An absent key reads as 0. A non-int value under the key makes getInt throw
        // ClassCastException.
        return preferences.getInt(key, 0);
    }

    public void setValue(Object thisRef, l<?> property, int value) {
        j.b(thisRef, "thisRef");
        j.b(property, "property");

        preferences.edit().putInt(key, value).apply();
    }
}
