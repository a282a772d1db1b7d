package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Factories that take the SharedPreferences as the first argument and bind it to a key.
 */
public final class PreferenceDelegatesKt {
    /**
     * This format is shared by every CalendarPreference. Locale.US keeps the stored text
     * independent of the device locale. Changing the format would leave existing stored values
     * unreadable. A single "y" writes the full year and still reads the two-digit years of the
     * short US format stored before.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("M/d/y", Locale.US);

    public static final BooleanPreference booleanPreference(SharedPreferences prefs, String name) {
        Intrinsics.checkParameterIsNotNull(prefs, "$this$boolean");
        Intrinsics.checkParameterIsNotNull(name, "name");

        return new BooleanPreference(name, prefs);
    }

    public static final StringPreference stringPreference(SharedPreferences prefs, String name) {
        Intrinsics.checkParameterIsNotNull(prefs, "$this$string");
        Intrinsics.checkParameterIsNotNull(name, "name");

        return new StringPreference(name, prefs);
    }

    public static final CalendarPreference calendarPreference(SharedPreferences prefs, String name) {
        Intrinsics.checkParameterIsNotNull(prefs, "$this$calendar");
        Intrinsics.checkParameterIsNotNull(name, "name");

        return new CalendarPreference(name, prefs);
    }

    public static final IntPreference intPreference(SharedPreferences prefs, String name) {
        Intrinsics.checkParameterIsNotNull(prefs, "$this$int");
        Intrinsics.checkParameterIsNotNull(name, "name");

        return new IntPreference(name, prefs);
    }

    public static DateFormat getDateFormat() {
        return dateFormat;
    }
}
