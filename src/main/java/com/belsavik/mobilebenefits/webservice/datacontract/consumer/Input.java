package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

/**
 * The input of a list item. Style names which one of the sub-inputs is in use; display,
 * serialized value and validation come from that one.
 */
public class Input implements Serializable, IInputDisplayString, IInputSerializedValue
{
    private static final long serialVersionUID = 1L;

    /**
     * "TextField", "DatePicker", "Chooser", "ClaimAmountByExpense", "LinkedResource" or
     * "Checkbox".
     */
    @Json(name = "Style")
    public String style;

    @Json(name = "Title")
    public String title;

    @Json(name = "Required")
    public boolean required;

    @Json(name = "TextField")
    public TextFieldInput textField;

    @Json(name = "DatePicker")
    public DatePickerInput datePicker;

    @Json(name = "Chooser")
    public ChooserInput chooser;

    @Json(name = "ClaimAmountByExpenseInput")
    public ClaimAmountByExpenseInput claimAmountByExpenseInput;

    @Json(name = "LinkedResource")
    public LinkedResourceInput linkedResource;

    @Json(name = "Checkbox")
    public CheckboxInput checkbox;

    /**
     * The sub-input named by style, or null for an unknown style.
     */
    private Object getStyleInput()
    {
        if ("TextField".equals(style))
            return textField;
        if ("DatePicker".equals(style))
            return datePicker;
        if ("Chooser".equals(style))
            return chooser;
        if ("ClaimAmountByExpense".equals(style))
            return claimAmountByExpenseInput;
        if ("LinkedResource".equals(style))
            return linkedResource;
        if ("Checkbox".equals(style))
            return checkbox;
        return null;
    }

    @Override
    public String getDisplayString()
    {
        Object styleInput = getStyleInput();
        return styleInput instanceof IInputDisplayString ? ((IInputDisplayString) styleInput).getDisplayString() : null;
    }

    @Override
    public List<String> getDisplayStrings()
    {
        Object styleInput = getStyleInput();
        return styleInput instanceof IInputDisplayString ? ((IInputDisplayString) styleInput).getDisplayStrings() : null;
    }

    /**
     * "Success" when the sub-input passes or there is none, else its result, e.g. "NotSpecified".
     */
    public String getInputValidationResult()
    {
        Object styleInput = getStyleInput();
        return styleInput instanceof IInputValidator ? ((IInputValidator) styleInput).getInputValidationResult(required) : "Success";
    }

    @Override
    public String getSerializedValue()
    {
        Object styleInput = getStyleInput();
        return styleInput instanceof IInputSerializedValue ? ((IInputSerializedValue) styleInput).getSerializedValue() : null;
    }
}
