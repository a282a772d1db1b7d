package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.List;

/**
 * Colors is its own list. Nothing in this class ties a color to a PieChartData entry.
 */
class PieChart implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name="Colors")
    public List<String> colors;

    @e_2(name="Footnotes")
    public List<String> footnotes;

    @e_2(name="HtmlTemplate")
    public String htmlTemplate;

    @e_2(name="PieChartData")
    public List<PieChartData> pieChartData;

    @e_2(name="Subtitle")
    public String subtitle;

    @e_2(name="Title")
    public String title;
}
