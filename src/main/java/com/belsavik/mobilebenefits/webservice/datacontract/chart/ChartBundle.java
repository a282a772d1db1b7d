/*
 * Groups percentage and pie charts under a heading for one screen, with the chart lists filled
 * from JSON. The lists are private, so code outside this class can only ask whether any charts
 * exist, through hasCharts.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

class ChartBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="AnalyticsScreenName")
    public String analyticsScreenName;

    @Json(name="Heading")
    public String heading;

    @Json(name="PercentageCharts")
    private List<PercentageChart> percentageCharts;

    @Json(name="PieCharts")
    private List<PieChart> pieCharts;

    /**
     * Determines whether the chart bundle has any charts at all.
     */
    public boolean hasCharts()
    {
        boolean hasCharts = false;

        // A null list and an empty list both count as having no charts. The pie list is checked
        // only when the percentage list is null or empty; for example, a null percentage list and
        // two pie charts give true.
        if (this.percentageCharts != null && 0 < this.percentageCharts.size())
        {
            hasCharts = true;
        }
        else if (this.pieCharts != null && 0 < this.pieCharts.size())
        {
            hasCharts = true;
        }

        return hasCharts;
    }
}
