/*
 * String values for a Line's style: Line starts at Body, and ListItem's builders use Title.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

public final class LineStyle {
    private LineStyle() {
    }

    public static final String Body = "Body";

    public static final String Emphasis = "Emphasis";

    public static final String Title = "Title";

    public static final LineStyle INSTANCE = new LineStyle();
}
