package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A claim whose amount is a daily rate times days: a start and an end date and an expense type
 * (nested category and type choices) whose AdditionalData is the rate per day.
 */
public class ClaimAmountByExpenseInput implements Serializable, IInputSerializedValue, IInputValidator
{
    private static final long serialVersionUID = 1L;

    private static final long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L;

    @Json(name = "StartDateName")
    public String startDateName;

    @Json(name = "StartDateRequired")
    public boolean startDateRequired;

    @Json(name = "StartDateDefaultDisplayString")
    public String startDateDefaultDisplayString;

    @Json(name = "EndDateName")
    public String endDateName;

    @Json(name = "EndDateRequired")
    public boolean endDateRequired;

    @Json(name = "EndDateDefaultDisplayString")
    public String endDateDefaultDisplayString;

    @Json(name = "CategoryAndTypeName")
    public String categoryAndTypeName;

    @Json(name = "CategoryAndTypeRequired")
    public boolean categoryAndTypeRequired;

    @Json(name = "CategoryAndTypeDefaultDisplayString")
    public String categoryAndTypeDefaultDisplayString;

    /**
     * Categories, each with a nested value set of types.
     */
    @Json(name = "CategoryAndTypeInput")
    public ChooserInput categoryAndTypeInput;

    /**
     * Only its Hint (label) and DefaultValue (shown until a total can be worked out) are used.
     */
    @Json(name = "AmountInput")
    public TextFieldInput amountInput;

    /**
     * The chosen type, set on the device.
     */
    public ChooserInputValue currentlySelectedValue;

    private SimpleDate startDate;

    private SimpleDate endDate;

    public boolean isStartDateSelected()
    {
        return startDate != null;
    }

    public boolean isEndDateSelected()
    {
        return endDate != null;
    }

    /**
     * The chosen start date, or today while none is chosen.
     */
    public Calendar getStartDate()
    {
        return (startDate != null ? startDate : SimpleDate.today()).getCalendar();
    }

    public void setStartDate(Calendar calendar)
    {
        startDate = SimpleDate.fromCalendar(calendar);
    }

    /**
     * The chosen end date, or today while none is chosen.
     */
    public Calendar getEndDate()
    {
        return (endDate != null ? endDate : SimpleDate.today()).getCalendar();
    }

    public void setEndDate(Calendar calendar)
    {
        endDate = SimpleDate.fromCalendar(calendar);
    }

    /**
     * Days from start to end, both counted, times the type's daily rate, as US currency: 1 to 3
     * March at 12.5 gives "$37.50". An end before the start counts 0 days. Until both dates and a
     * type are chosen, the amount input's default value.
     */
    public String getTotalAmount()
    {
        if (startDate == null || endDate == null || currentlySelectedValue == null)
            return amountInput != null ? amountInput.defaultValue : null;

        // Midnights an hour apart across a daylight-saving change still round to whole days.
        long days = Math.round((double) (endDate.getCalendar().getTimeInMillis() - startDate.getCalendar().getTimeInMillis()) / MILLISECONDS_PER_DAY) + 1;
        double total = Math.max(0, days) * currentlySelectedValue.additionalData;
        return NumberFormat.getCurrencyInstance(Locale.US).format(total);
    }

    /**
     * A required part that is not chosen gives "NotSpecified".
     */
    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        boolean isMissing = (startDateRequired && startDate == null)
                || (endDateRequired && endDate == null)
                || (categoryAndTypeRequired && currentlySelectedValue == null);
        return isMissing ? "NotSpecified" : "Success";
    }

    /**
     * "start|end|type", dates as yyyy-MM-dd and the type's Data; a part not chosen is empty, e.g.
     * "2024-03-01|2024-03-03|MILEAGE" or "2024-03-01||".
     */
    @Override
    public String getSerializedValue()
    {
        return (startDate != null ? startDate.toIsoString() : "") + "|"
                + (endDate != null ? endDate.toIsoString() : "") + "|"
                + (currentlySelectedValue != null && currentlySelectedValue.data != null ? currentlySelectedValue.data : "");
    }
}
