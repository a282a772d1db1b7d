/*
 * Holds the single text field type value, Unspecified, as a string constant beside a shared
 * INSTANCE.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

public final class LineTextFieldType {
    private LineTextFieldType() {
    }

    public static final String Unspecified = "Unspecified";

    public static final LineTextFieldType INSTANCE = new LineTextFieldType();
}
