/*
 * Stores a date in SharedPreferences as text in the shared date format from PreferenceDelegatesKt,
 * and reads it back as a Calendar. The getValue and setValue methods are shaped like a Kotlin
 * property delegate.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import java.text.ParseException;
import java.util.Calendar;

public final class CalendarPreference {
    private final String key;
    private final SharedPreferences preferences;

    public CalendarPreference(String key, SharedPreferences preferences) {
        Intrinsics.checkParameterIsNotNull(key, "name");
        Intrinsics.checkParameterIsNotNull(preferences, "prefs");
        this.key = key;
        this.preferences = preferences;
    }

    public Calendar getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");

        Calendar c = Calendar.getInstance();
        try {
            // Only the day survives a round trip. A value written for 5 March 2024 at 14:30 is
            // stored as "3/5/2024" and reads back as midnight of that day.
            c.setTime(PreferenceDelegatesKt.getDateFormat().parse(preferences.getString(key, null)));
        } catch (ParseException e) {
            // Through rethrow, a ParseException from malformed stored text leaves getValue as it
            // is, even though getValue declares no checked exception.
            throw rethrow(e);
        }
        return c;
    }

    public void setValue(Object thisRef, KProperty<?> property, Calendar calendar) {
        Intrinsics.checkParameterIsNotNull(thisRef, "thisRef");
        Intrinsics.checkParameterIsNotNull(property, "property");
        Intrinsics.checkParameterIsNotNull(calendar, "c");

        preferences.edit().putString(key, PreferenceDelegatesKt.getDateFormat().format(calendar.getTimeInMillis())).apply();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is not checked at run time, so the original exception object is thrown
        // unchanged.
        throw (T) thrown;
    }
}
