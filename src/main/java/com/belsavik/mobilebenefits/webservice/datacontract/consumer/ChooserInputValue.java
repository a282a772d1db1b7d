/*
 * Represents one choice in a chooser, which may hold its own nested ChooserInputValueSet. Its
 * display text, validation and serialized value each defer to that nested set when one is present,
 * so a value and its set call each other recursively to any depth. The selected flag comes from
 * JSON or setIsSelected and is read by the owning set for multi-choice lists.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A value to choose with a {@link ChooserInput}.
 */
public class ChooserInputValue implements Serializable, IInputDisplayString, IInputSerializedValue, IInputValidator
{
    /**
     * Joins this value's data with the nested set's serialized value; for example, data "A" with a
     * nested value "B" gives "A|B".
     */
    private static final String XML_VALUE_FORMAT = "%s|%s";
    private static final long serialVersionUID = 1L;

    /**
     * Auxiliary data.
     */
    @Json(name = "AdditionalData")
    public double additionalData;

    /**
     * Relevant data.
     */
    @Json(name = "Data")
    public String data;

    /**
     * Display name.
     */
    @Json(name = "Name")
    public String name;

    /**
     * Whether the value is selected.
     */
    @Json(name = "Selected")
    public boolean selected;

    /**
     * Nested {@link ChooserInputValueSet}.
     */
    @Json(name = "ValueSet")
    public ChooserInputValueSet valueSet;

    @Override
    public String getDisplayString()
    {
        String displayString;

        if (this.valueSet == null)
        {
            // No nested values.
            displayString = this.name;
        }
        else
        {
            // When there is a nested set, this value's own name is never shown. The nested set's
            // index-based choice is shown instead, or null when that set has no choice.
            displayString = this.valueSet.getDisplayString();

            if (displayString == null)
            {
                // No nested values are selected.
                displayString = null;
            }
        }

        return displayString;
    }

    @Override
    public List<String> getDisplayStrings()
    {
        // Returns null instead of an empty list when there is nothing to show, so callers must
        // null-check the result.
        String displayString = this.getDisplayString();
        List<String> displayStrings = null;

        if (displayString != null)
        {
            displayStrings = new ArrayList<String>();
            displayStrings.add(displayString);
        }

        return displayStrings;
    }

    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        String validationResult = "Success";

        // Passes false to the nested set, so that set's check returns Success. An empty nested
        // choice is therefore not reported as a failure here.
        if (asRequiredInput && this.valueSet != null)
        {
            validationResult = this.valueSet.getInputValidationResult(false);
        }

        return validationResult;
    }

    public boolean getIsSelected()
    {
        return this.selected;
    }

    @Override
    public String getSerializedValue()
    {
        String primaryData = this.data;
        String secondaryData;

        if (this.valueSet == null)
        {
            secondaryData = null;
        }
        else
        {
            secondaryData = this.valueSet.getSerializedValue();
        }

        String formattedValue;
        // With no nested set, or when the nested set serializes to null, only data is returned,
        // and data may itself be null.
        if (secondaryData == null)
        {
            formattedValue = primaryData;
        }
        else
        {
            // A nested multi-choice set is already pipe-joined, so data "A" with nested "B|C"
            // gives "A|B|C".
            formattedValue = String.format(ChooserInputValue.XML_VALUE_FORMAT, primaryData, secondaryData);
        }

        return formattedValue;
    }

    /**
     * Changes only this flag. The owning set's selectedValue index is separate and is not updated
     * by this call.
     */
    public void setIsSelected(boolean value)
    {
        this.selected = value;
    }
}
