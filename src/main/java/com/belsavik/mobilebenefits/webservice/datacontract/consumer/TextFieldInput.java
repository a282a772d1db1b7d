/*
 * Holds a text box described by the server together with whatever the consumer entered. Every read
 * goes through getValue, which falls back to defaultValue while nothing has been set, so an
 * untouched field displays, validates and submits the default. Moshi fills the fields by their
 * JSON names, and the autocapitalization name maps to an InputType flag for the edit box.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.text.InputType;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A text box. Until the consumer types, the value is the server's DefaultValue.
 */
public class TextFieldInput implements Serializable, IInputDisplayString, IInputSerializedValue, IInputValidator
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Hint")
    public String hint;

    /**
     * "Text", "Integer", "Currency", "MaskedUnmaskable" or "MaskedPermanently".
     */
    @Json(name = "Format")
    public String format;

    @Json(name = "MaxLength")
    public int maxLength;

    @Json(name = "MinValue")
    public double minValue;

    @Json(name = "MaxValue")
    public double maxValue;

    @Json(name = "DefaultValue")
    public String defaultValue;

    /**
     * "None", "Words", "Sentences" or "AllCharacters".
     */
    @Json(name = "Autocapitalization")
    public String autocapitalization;

    @Json(name = "Value")
    private String value;

    /**
     * Setting null brings the default back; an empty string does not, and it leaves a required
     * field failing.
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    private String getValue()
    {
        // E.g. with default "0": a null value gives "0", while a value of "" gives "".
        return value != null ? value : defaultValue;
    }

    /**
     * InputType capitalization flag for autocapitalization, 0 for none.
     */
    public int getAutocapitalizationInputType()
    {
        if ("Words".equals(autocapitalization))
            return InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        if ("Sentences".equals(autocapitalization))
            return InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if ("AllCharacters".equals(autocapitalization))
            return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        // Null, "None" and any unknown name add no flag.
        return 0;
    }

    @Override
    public String getDisplayString()
    {
        return getValue();
    }

    @Override
    public List<String> getDisplayStrings()
    {
        // Stays null, rather than becoming an empty list, when there is neither a value nor a
        // default.
        List<String> displayStrings = null;
        if (getValue() != null)
        {
            displayStrings = new ArrayList<>();
            displayStrings.add(getValue());
        }
        return displayStrings;
    }

    /**
     * A required field fails with "NotSpecified" while empty; anything else passes.
     */
    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        String currentValue = getValue();
        // Only null or "" fail: "  " counts as entered, and an empty field that is not required
        // passes.
        return asRequiredInput && (currentValue == null || currentValue.isEmpty()) ? "NotSpecified" : "Success";
    }

    @Override
    public String getSerializedValue()
    {
        return getValue();
    }
}
