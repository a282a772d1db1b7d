package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * A media type that a uri can be fetched as.
 */
public class ContentType implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ContentType()
    {
    }

    @Json(name = "MediaType")
    public String mediaType;
}
