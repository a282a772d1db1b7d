package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Link implements Serializable {
    public Link() {

    }

    @e_2(name = "ScreenTitle")
    public String screenTitle;

    @e_2(name = "Uri")
    public String uri;

    /**
     * Starts empty rather than null for links built in code.
     */
    @e_2(name = "UriContentTypes")
    public List<ContentType> uriContentTypes = new ArrayList<>();

    private static final long serialVersionUID = 1L;
}
