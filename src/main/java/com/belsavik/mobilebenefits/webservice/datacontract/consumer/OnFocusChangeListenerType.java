package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * Kinds of focus listener for text field rows, worked out on the device by ListItem.
 */
public enum OnFocusChangeListenerType
{
    ClaimOptionsDescriptionTextField
}
