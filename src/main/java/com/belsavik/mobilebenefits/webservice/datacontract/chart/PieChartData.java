/*
 * Holds one pie chart slice as a name and a value; the value is kept as a string rather than a
 * number.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import com.squareup.moshi.Json;

import java.io.Serializable;

class PieChartData implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="Name")
    public String name;

    @Json(name="Value")
    public String value;
}
