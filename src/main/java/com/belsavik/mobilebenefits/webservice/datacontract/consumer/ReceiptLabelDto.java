package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Body posted to rename a receipt in the receipt organizer.
 */
public class ReceiptLabelDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Label")
    public String label;

    public ReceiptLabelDto(String label)
    {
        this.label = label;
    }
}
