/*
 * Pairs an action key with the analytics name it is reported under, mapped from JSON.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class ActionDefinition implements Serializable
{
    @Json(name = "Key")
    public String key;

    @Json(name = "AnalyticsActionName")
    public String analyticsActionName;
}
