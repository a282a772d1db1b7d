package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.util.List;

/**
 * An input's value as shown to the consumer.
 */
public interface IInputDisplayString
{
    String getDisplayString();

    /**
     * One string per chosen value, or null when there is none.
     */
    List<String> getDisplayStrings();
}
