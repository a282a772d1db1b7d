/*
 * Describes one pie chart, holding a title, subtitle, footnotes, an HTML template, a list of
 * colour strings and a list of PieChartData slices read from JSON.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

class PieChart implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="Colors")
    public List<String> colors;

    @Json(name="Footnotes")
    public List<String> footnotes;

    @Json(name="HtmlTemplate")
    public String htmlTemplate;

    @Json(name="PieChartData")
    public List<PieChartData> pieChartData;

    @Json(name="Subtitle")
    public String subtitle;

    @Json(name="Title")
    public String title;
}
