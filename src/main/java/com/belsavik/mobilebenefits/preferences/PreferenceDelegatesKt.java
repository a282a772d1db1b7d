package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import d.f0.d.j;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Factories that take the SharedPreferences as the first argument and bind it to a key.
 */
public final class PreferenceDelegatesKt {
    /**
     * This format is shared by every CalendarPreference. Locale.US keeps the stored text
     * independent of the device locale. Changing the format would leave existing stored values
     * unreadable.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

    public static final BooleanPreference booleanPreference(SharedPreferences $this$boolean, String name) {
        j.b($this$boolean, "$this$boolean");
        j.b(name, "name");

        return new BooleanPreference(name, $this$boolean);
    }

    public static final StringPreference stringPreference(SharedPreferences $this$string, String name) {
        j.b($this$string, "$this$string");
        j.b(name, "name");

        return new StringPreference(name, $this$string);
    }

    public static final CalendarPreference calendarPreference(SharedPreferences $this$calendar, String name) {
        j.b($this$calendar, "$this$calendar");
        j.b(name, "name");

        return new CalendarPreference(name, $this$calendar);
    }

    public static final IntPreference intPreference(SharedPreferences $this$int, String name) {
        j.b($this$int, "$this$int");
        j.b(name, "name");

        return new IntPreference(name, $this$int);
    }

    public static DateFormat getDateFormat() {
        return dateFormat;
    }
}
