package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * ShowMessage and PostToUriWithConfirm clicks are chosen only when this message is present.
 */
public class ListItemMessage implements Serializable {
    public ListItemMessage() {

    }

    @e_2(name = "Text")
    public String text;

    @e_2(name = "Title")
    public String title;

    private static final long serialVersionUID = 1L;
}
