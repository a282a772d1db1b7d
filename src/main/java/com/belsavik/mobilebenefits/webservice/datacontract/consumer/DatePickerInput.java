package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A date input; the date is null until one is picked or the server sends one.
 */
public class DatePickerInput implements Serializable, IListItemInputDatePicker, IInputDisplayString, IInputSerializedValue, IInputValidator
{
    private static final long serialVersionUID = 1L;

    public DatePickerInput()
    {
    }

    @Json(name = "SimpleDate")
    private SimpleDate simpleDate;

    @Override
    public SimpleDate getSimpleDate()
    {
        return simpleDate;
    }

    @Override
    public void setSimpleDate(SimpleDate simpleDate)
    {
        this.simpleDate = simpleDate;
    }

    /**
     * US short style, e.g. "3/15/24", like the other dates in the lists; null with no date.
     */
    @Override
    public String getDisplayString()
    {
        return simpleDate != null
                ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(simpleDate.getCalendar().getTime())
                : null;
    }

    @Override
    public List<String> getDisplayStrings()
    {
        List<String> displayStrings = null;
        if (simpleDate != null)
        {
            displayStrings = new ArrayList<>();
            displayStrings.add(getDisplayString());
        }
        return displayStrings;
    }

    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        return asRequiredInput && simpleDate == null ? "NotSpecified" : "Success";
    }

    /**
     * "yyyy-MM-dd", or null with no date.
     */
    @Override
    public String getSerializedValue()
    {
        return simpleDate != null ? simpleDate.toIsoString() : null;
    }
}
