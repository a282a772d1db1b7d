/*
 * Describes one percentage chart, holding a title, subtitle, footnotes, an HTML template and a
 * list of PercentageChartData rows; any field whose key is missing stays null.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

class PercentageChart implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="Footnotes")
    public List<String> footnotes;

    @Json(name="HtmlTemplate")
    public String htmlTemplate;

    @Json(name="PercentageChartData")
    public List<PercentageChartData> percentageChartData;

    @Json(name="Subtitle")
    public String subtitle;

    @Json(name="Title")
    public String title;
}
