/*
 * Describes a navigation target read from JSON: a screen title, a uri and the content types it
 * offers. The content type list starts empty rather than null.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Link implements Serializable {
    public Link() {

    }

    @Json(name = "ScreenTitle")
    public String screenTitle;

    @Json(name = "Uri")
    public String uri;

    @Json(name = "UriContentTypes")
    public List<ContentType> uriContentTypes = new ArrayList<>();

    private static final long serialVersionUID = 1L;
}
