package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Why the server refused a form: the message for the list item whose content matches.
 */
public class Reason implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Content")
    public String content;

    @Json(name = "Message")
    public String message;
}
