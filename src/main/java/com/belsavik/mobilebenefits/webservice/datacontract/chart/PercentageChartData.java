/*
 * Holds one row of a percentage chart: a name, an amount and a total as preformatted strings, two
 * colour strings, and two whole-number percentages.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import com.squareup.moshi.Json;

import java.io.Serializable;

class PercentageChartData implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="Amount")
    public String amount;

    /**
     * These are ints, so a missing key leaves 0. The two percentages are separate fields and are
     * never checked against each other here.
     */
    @Json(name="AmountOfTotalAsPercent")
    public int amountOfTotalAsPercent;

    @Json(name="AmountRemainingOfTotalAsPercent")
    public int amountRemainingOfTotalAsPercent;

    @Json(name="ColorAmount")
    public String colorAmount;

    @Json(name="ColorRemaining")
    public String colorRemaining;

    @Json(name="Name")
    public String name;

    @Json(name="Total")
    public String total;
}
