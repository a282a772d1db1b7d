/*
 * Holds one display line that Moshi reads from JSON keys such as "Name", "Value" and "Style". The
 * style starts as Body, both image tags start as Unknown, and line wrap arrives as text.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class Line implements Serializable {
    public Line() {

    }

    @Json(name = "Name")
    public String name;

    @Json(name = "NameImageTag")
    public String nameImageTag = LineImageTag.Unknown;

    @Json(name = "Style")
    public String style = LineStyle.Body;

    @Json(name = "Value")
    public String value;

    @Json(name = "ValueImageTag")
    public String valueImageTag = LineImageTag.Unknown;

    @Json(name = "AccessibilityText")
    public String accessibilityText;

    @Json(name = "LineWrap")
    private String lineWrap = "false";
    /**
     * Only "true" in any letter case yields true; null or any other text yields false.
     */
    public Boolean getLineWrap() {
        return (lineWrap != null && lineWrap.equalsIgnoreCase("true")) ? true : false;
    }

    private static final long serialVersionUID = 1L;
}
