package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * An input that holds a date chosen with the date picker dialog.
 */
public interface IListItemInputDatePicker extends Serializable
{
    SimpleDate getSimpleDate();

    void setSimpleDate(SimpleDate simpleDate);
}
