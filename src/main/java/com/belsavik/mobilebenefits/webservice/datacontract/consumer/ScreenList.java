package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

/**
 * A titled list of items on a {@link Screen}; also the whole response of a NextPage request.
 */
public class ScreenList implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Title")
    public String title;

    @Json(name = "Content")
    public String content;

    @Json(name = "ListItems")
    public List<ListItem> listItems;
}
