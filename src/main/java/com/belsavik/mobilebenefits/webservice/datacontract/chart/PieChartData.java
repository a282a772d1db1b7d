package com.belsavik.mobilebenefits.webservice.datacontract.chart;

import c.e.a.e_2;

import java.io.Serializable;

class PieChartData implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name="Name")
    public String name;

    /**
     * Value is kept as a string, not a number.
     */
    @e_2(name="Value")
    public String value;
}
