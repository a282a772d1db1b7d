/*
 * Pairs a client screen key with the analytics screen name to report for it, mapped from JSON.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class ClientScreenDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Key")
    public String key;

    @Json(name = "AnalyticsScreenName")
    public String analyticsScreenName;
}
