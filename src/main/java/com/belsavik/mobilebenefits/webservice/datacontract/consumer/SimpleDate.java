package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A calendar day without time or zone. Month is 1 to 12 here and in JSON, but 0 to 11 (as in
 * Calendar and DatePicker) in create and getCalendar.
 */
public class SimpleDate implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Year")
    private int year;

    @Json(name = "Month")
    private int month;

    @Json(name = "Day")
    private int day;

    /**
     * Out-of-range parts roll over as in Calendar, e.g. (2024, 1, 30) is 1 March 2024.
     *
     * @param month zero-based month, as DatePicker and Calendar.MONTH give it
     */
    public static SimpleDate create(int year, int month, int day)
    {
        return fromCalendar(new GregorianCalendar(year, month, day));
    }

    public static SimpleDate today()
    {
        return fromCalendar(Calendar.getInstance());
    }

    static SimpleDate fromCalendar(Calendar calendar)
    {
        SimpleDate simpleDate = new SimpleDate();
        simpleDate.year = calendar.get(Calendar.YEAR);
        simpleDate.month = calendar.get(Calendar.MONTH) + 1;
        simpleDate.day = calendar.get(Calendar.DAY_OF_MONTH);
        return simpleDate;
    }

    /**
     * A new calendar at local midnight of this day on every call.
     */
    public Calendar getCalendar()
    {
        return new GregorianCalendar(year, month - 1, day);
    }

    /**
     * ISO form, e.g. "2024-03-15": the value sent to the server.
     */
    String toIsoString()
    {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }
}
