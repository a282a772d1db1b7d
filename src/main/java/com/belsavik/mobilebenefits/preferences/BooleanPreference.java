package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import d.f0.d.j;
import d.i0.l;

/**
 * thisRef and property never choose the key. Only the key given here is read and written.
 */
public final class BooleanPreference {
    private final String key;
    private final SharedPreferences preferences;

    public BooleanPreference(String key, SharedPreferences preferences) {
        j.b(key, "name");
        j.b(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public void setValue(Object thisRef, l<?> property, boolean value) {
        j.b(thisRef, "thisRef");
        j.b(property, "property");

        // apply updates memory at once and writes to disk asynchronously.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getValue(Object thisRef, l<?> property) {
        j.b(thisRef, "thisRef");
        j.b(property, "property");

        // An absent key reads as false.
        return preferences.getBoolean(key, false);
    }
}
