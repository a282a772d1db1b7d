package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Represents a checkbox-style input.
 */
public class CheckboxInput implements Serializable, IInputSerializedValue, IInputValidator
{
    @Json(name = "Checked")
    public boolean isChecked;

    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        // All checkboxes are valid.  This class does not have any concept of required.
        return "Success";
    }

    /**
     * Always "true" or "false" from String.valueOf. An unchecked box still serializes, never as
     * null.
     */
    @Override
    public String getSerializedValue()
    {
        return String.valueOf(this.isChecked);
    }
}
