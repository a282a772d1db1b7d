package com.belsavik.mobilebenefits.preferences;

import d.f0.d.j;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class CalendarUtilsKt {
    public static final int getYear(Calendar $this$year) {
        j.b($this$year, "$this$year");
        return $this$year.get(Calendar.YEAR);
    }

    /**
     * The result is truncated toward zero. For example, 36 hours gives 1 and -36 hours gives -1.
     * It is negative when firstDate is earlier.
     */
    public static final int daysBetween(Calendar firstDate, Calendar secondDate) {
        j.b(firstDate, "$this$minus");
        j.b(secondDate, "secondDate");

        return (int)TimeUnit.DAYS.convert(
                firstDate.getTimeInMillis() - secondDate.getTimeInMillis(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Mutates and returns the same instance. It adds whole 24-hour spans, not calendar days.
     */
    public static final Calendar plusDays(Calendar $this$plusDays, int days) {
        j.b($this$plusDays, "$this$plusDays");
        $this$plusDays.setTimeInMillis($this$plusDays.getTimeInMillis() + TimeUnit.DAYS.toMillis(days));
        return $this$plusDays;
    }
}
