package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * An input's value as sent in a {@link Form}.
 */
public interface IInputSerializedValue
{
    String getSerializedValue();
}
