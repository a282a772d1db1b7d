package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import d.f0.d.j;
import d.i0.l;

public final class StringPreference {
    private final String key;
    private final SharedPreferences preferences;

    public StringPreference(String key, SharedPreferences preferences) {
        j.b(key, "name");
        j.b(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public String getValue(Object thisRef, l<?> property) {
        j.b(thisRef, "thisRef");
        j.b(property, "property");

        // An absent key reads as an empty string.
        String string = preferences.getString(key, "");
        // This method never returns null.
        return string != null ? string : "";
    }

    public void setValue(Object thisRef, l<?> property, String string) {
        j.b(thisRef, "thisRef");
        j.b(property, "property");
        j.b(string, "s");

        // thisRef and property never choose the key. The write is applied asynchronously.
        preferences.edit().putString(key, string).apply();
    }
}
