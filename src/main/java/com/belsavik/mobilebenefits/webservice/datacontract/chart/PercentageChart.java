package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.List;

/**
 * Package-private. Each row is a PercentageChartData, with footnotes and an HTML template
 * alongside.
 */
class PercentageChart implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name="Footnotes")
    public List<String> footnotes;

    @e_2(name="HtmlTemplate")
    public String htmlTemplate;

    @e_2(name="PercentageChartData")
    public List<PercentageChartData> percentageChartData;

    @e_2(name="Subtitle")
    public String subtitle;

    @e_2(name="Title")
    public String title;
}
