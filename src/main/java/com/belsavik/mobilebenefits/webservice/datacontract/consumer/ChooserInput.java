package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

/**
 * An input that shows a list of choices for the consumer.
 */
public class ChooserInput implements Serializable, IInputDisplayString, IInputSerializedValue, IInputValidator
{
    private static final long serialVersionUID = 1L;

    /**
     * ValueSet from which the consumer will choose selections, serialized as the value of the input.
     */
    @Json(name = "ValueSet")
    public ChooserInputValueSet valueSet;

    /**
     * Every method here dereferences valueSet directly, so it must be non-null.
     */
    @Override
    public String getDisplayString()
    {
        return this.valueSet.getDisplayString();
    }

    @Override
    public List<String> getDisplayStrings()
    {
        return this.valueSet.getDisplayStrings();
    }

    /**
     * Optional choosers always pass. Required ones defer to the value set, which gives
     * NotSpecified when nothing is chosen.
     */
    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        String validationResult = "Success";

        if (asRequiredInput)
        {
            validationResult = this.valueSet.getInputValidationResult(true);
        }

        return validationResult;
    }

    @Override
    public String getSerializedValue()
    {
        return this.valueSet.getSerializedValue();
    }
}
