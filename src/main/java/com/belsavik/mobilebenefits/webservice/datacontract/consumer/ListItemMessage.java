/*
 * Holds a title and text from JSON. A ListItem needs this object before its ShowMessage or
 * PostToUriWithConfirm click types can apply.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class ListItemMessage implements Serializable {
    public ListItemMessage() {

    }

    @Json(name = "Text")
    public String text;

    @Json(name = "Title")
    public String title;

    private static final long serialVersionUID = 1L;
}
