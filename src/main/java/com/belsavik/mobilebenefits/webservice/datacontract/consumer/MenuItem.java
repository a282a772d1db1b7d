package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * A screen menu entry, found by its behavior (e.g. "Help", "Logout").
 */
public class MenuItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Behavior")
    public String behavior;

    @Json(name = "Uri")
    public String uri;
}
