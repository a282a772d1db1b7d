package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.List;

/**
 * Holds one chart's percentage and pie data directly, rather than lists of charts as ChartBundle
 * does.
 */
public class Chart implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name="AnalyticsScreenName")
    public String analyticsScreenName;

    @e_2(name="Colors")
    public List<String> colors;

    @e_2(name="Footnotes")
    public List<String> footnotes;

    @e_2(name="HtmlTemplate")
    public String htmlTemplate;

    @e_2(name="PercentageChartData")
    public List<PercentageChartData> percentageChartData;

    @e_2(name="PieChartData")
    public List<PieChartData> pieChartData;

    @e_2(name="Subtitle")
    public String subtitle;

    @e_2(name="Title")
    public String title;
}
