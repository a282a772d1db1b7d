/*
 * Describes one chart for display, holding a title, subtitle, footnotes, an HTML template, colour
 * strings, and both percentage and pie data lists. Either data list may be absent and be left null
 * by Moshi, and nothing in this class checks which list is filled or how it relates to Colors.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class Chart implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="AnalyticsScreenName")
    public String analyticsScreenName;

    @Json(name="Colors")
    public List<String> colors;

    @Json(name="Footnotes")
    public List<String> footnotes;

    @Json(name="HtmlTemplate")
    public String htmlTemplate;

    @Json(name="PercentageChartData")
    public List<PercentageChartData> percentageChartData;

    @Json(name="PieChartData")
    public List<PieChartData> pieChartData;

    @Json(name="Subtitle")
    public String subtitle;

    @Json(name="Title")
    public String title;
}
