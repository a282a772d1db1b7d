/*
 * Holds a label and a resources screen URL as raw strings mapped from JSON keys.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class PreLoginResourcesBundle implements Serializable
{
    @Json(name = "Label")
    public String label;

    @Json(name = "ResourcesScreenUrl")
    public String resourcesScreenUrl;
}
