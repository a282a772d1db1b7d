/*
 * Holds the analytics opt-in flag, a list of name/value analytics properties and a privacy info
 * screen URL, each mapped from its JSON key.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class AnalyticsBundleResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "OptedIn")
    public Boolean optedIn;

    @Json(name = "AnalyticsProperties")
    public List<AnalyticsProperty> analyticsProperties;

    @Json(name = "AnalyticsPrivacyInfoScreenUrl")
    public String analyticsPrivacyInfoScreenUrl;
}
