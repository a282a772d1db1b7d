/*
 * Groups the startup analytics settings: an allowed flag, name/value properties, and lists that
 * pair client screen keys and action keys with analytics names.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class StartupAnalyticsBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it can be null; check before unboxing.
     */
    @Json(name = "AnalyticsAllowed")
    public Boolean analyticsAllowed;

    @Json(name = "StartupAnalyticsProperties")
    public List<StartupAnalyticsProperty> startupAnalyticsProperties;

    @Json(name = "ClientScreenDefinitions")
    public List<ClientScreenDefinition> clientScreenDefinitions;

    @Json(name = "ActionDefinitions")
    public List<ActionDefinition> actionDefinitions;
}
