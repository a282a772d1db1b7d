package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import c.e.a.e_2;

import java.io.Serializable;

public class Line implements Serializable {
    public Line() {

    }

    @e_2(name = "Name")
    public String name;

    /**
     * Both image tags default to Unknown rather than null.
     */
    @e_2(name = "NameImageTag")
    public String nameImageTag = LineImageTag.Unknown;

    @e_2(name = "Style")
    public String style = LineStyle.Body;

    @e_2(name = "Value")
    public String value;

    @e_2(name = "ValueImageTag")
    public String valueImageTag = LineImageTag.Unknown;

    @e_2(name = "AccessibilityText")
    public String accessibilityText;

    @e_2(name = "LineWrap")
    private String lineWrap = "false";
    /**
     * Only the text "true", in any letter case, reads as true; a missing, null or other value
     * reads as false.
     */
    public Boolean getLineWrap() {
        return (lineWrap != null && lineWrap.equalsIgnoreCase("true")) ? true : false;
    }

    private static final long serialVersionUID = 1L;
}
