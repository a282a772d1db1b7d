/*
 * Date helpers that read a calendar's year, count whole days between two calendars, and move a
 * calendar by a number of days.
 */
package com.belsavik.mobilebenefits.preferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class CalendarUtilsKt {
    public static final int getYear(Calendar calendar) {
        Intrinsics.checkParameterIsNotNull(calendar, "$this$year");
        return calendar.get(Calendar.YEAR);
    }

    public static final int daysBetween(Calendar firstDate, Calendar secondDate) {
        Intrinsics.checkParameterIsNotNull(firstDate, "$this$minus");
        Intrinsics.checkParameterIsNotNull(secondDate, "secondDate");

        // The result is truncated toward zero and is positive when firstDate is later. For
        // example, 36 hours apart gives 1, and -36 hours gives -1.
        return (int)TimeUnit.DAYS.convert(
                firstDate.getTimeInMillis() - secondDate.getTimeInMillis(),
                TimeUnit.MILLISECONDS);
    }

    public static final Calendar plusDays(Calendar calendar, int days) {
        Intrinsics.checkParameterIsNotNull(calendar, "$this$plusDays");
        // Changes and returns the given calendar. Each day adds exactly 24 hours, so the clock
        // time can shift across a daylight saving change.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(days));
        return calendar;
    }
}
