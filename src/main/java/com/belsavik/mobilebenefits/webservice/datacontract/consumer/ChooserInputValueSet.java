/*
 * Holds the values of a chooser and works out what is chosen in two ways. Single-choice style uses
 * an index, taking selectedValue and falling back to DefaultValue from JSON, where -1 means none.
 * Multi-choice style instead reads each value's selected flag. Display strings and the serialized
 * value both branch on style, so for Unspecified or any other style they return null. Each value
 * may recurse into its own nested set.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of values for a chooser to choose from.
 */
public class ChooserInputValueSet implements Serializable, IInputDisplayString, IInputSerializedValue, IInputValidator
{
    /**
     * This is the same character that ChooserInputValue uses to join nested data, so the parts of
     * a nested value and sibling selections both show up as pipe-separated pieces of one string.
     */
    private static final String XML_VALUE_SEPARATOR = "|";
    private static final long serialVersionUID = 1L;

    /**
     * Default value, if any.
     */
    @Json(name = "DefaultValue")
    private int defaultValue = -1;

    /**
     * -1 means nothing has been picked through setSelectedValue yet, so getValue falls back to
     * defaultValue.
     */
    private int selectedValue = -1;

    /**
     * Matched with equals against the style constants; null, the Unspecified default or any other
     * string takes neither branch in getDisplayStrings or getSerializedValue.
     */
    @Json(name = "Style")
    public String style = ChooserInputValueSetStyle.Unspecified;

    /**
     * Available values.
     */
    @Json(name = "Values")
    public List<ChooserInputValue> values;

    /**
     * An index from getValue that does not fit values, or a null values list, throws inside the
     * try and yields null. For example, index 5 with three values gives null.
     */
    private ChooserInputValue getChooserInputValue()
    {
        ChooserInputValue value = null;
        int valueIndex = this.getValue();
        if (-1 != valueIndex)
        {
            try
            {
                value = this.values.get(valueIndex);
            }
            catch (Exception ex)
            {
                // ignore
            }
        }

        return value;
    }

    /**
     * Keeps the order of values and returns an empty list rather than null when nothing is
     * selected. It reads values.size() directly, so it throws when values is null.
     */
    private ArrayList<ChooserInputValue> getSelectedValues()
    {
        ArrayList<ChooserInputValue> selectedValues = new ArrayList<ChooserInputValue>();
        ChooserInputValue singleValue;

        for (int i = 0; i < this.values.size(); i++)
        {
            singleValue = this.values.get(i);
            if (singleValue.getIsSelected())
            {
                selectedValues.add(singleValue);
            }
        }

        return selectedValues;
    }

    /**
     * Always joins with the pipe separator.
     */
    private String join(String[] items)
    {
        return this.join(items, XML_VALUE_SEPARATOR);
    }

    /**
     * Joins strings with a separator.
     *
     * @param elements elements to join into on output string
     * @param joiner   the character or String to separate the elements
     * @return joined String
     */
    private static String join(String[] elements, String joiner)
    {
        // An empty array gives "" and a single element is returned as it is, even when it is null.
        // With two or more elements, StringBuilder writes any null element as the text "null".
        if (elements.length == 0)
        {
            return "";
        }
        else if (elements.length == 1)
        {
            return elements[0];
        }

        StringBuilder sb = new StringBuilder();
        sb.append(elements[0]);
        for (int i = 1; i < elements.length; i++)
        {
            sb.append(joiner);
            sb.append(elements[i]);
        }
        return sb.toString();
    }

    /**
     * Creates an array holding the selected state of each value.
     */
    public boolean[] getCheckedItems()
    {
        // Index i of the array matches index i of values, which is the same order that
        // setCheckedItems reads back.
        boolean[] checkedItems = new boolean[this.values.size()];
        ChooserInputValue singleValue;

        for (int i = 0; i < this.values.size(); i++)
        {
            singleValue = this.values.get(i);
            checkedItems[i] = singleValue.getIsSelected();
        }

        return checkedItems;
    }

    @Override
    public String getDisplayString()
    {
        String displayString = null;
        ChooserInputValue singleValue = this.getChooserInputValue();

        // Uses only the index from getValue and ignores the selected flags, even in multi-choice
        // style.
        if (singleValue != null)
        {
            displayString = singleValue.getDisplayString();
        }

        return displayString;
    }

    @Override
    public List<String> getDisplayStrings()
    {
        List<String> displayStrings = null;

        // Single-choice style gives a list of at most one entry, or null when no index-based
        // choice exists.
        if (ChooserInputValueSetStyle.SingleChoice.equals(this.style))
        {
            String displayString = this.getDisplayString();

            if (displayString != null)
            {
                displayStrings = new ArrayList<String>();
                displayStrings.add(displayString);
            }
        }
        else if (ChooserInputValueSetStyle.MultiChoice.equals(this.style))
        {
            ArrayList<ChooserInputValue> selectedValues = this.getSelectedValues();

            if (selectedValues != null && 0 < selectedValues.size())
            {
                displayStrings = new ArrayList<String>();

                // Adds one entry for each selected value. An entry can be null when that value's
                // nested set has no choice.
                for (ChooserInputValue selectedValue : selectedValues)
                {
                    displayStrings.add(selectedValue.getDisplayString());
                }
            }
        }

        return displayStrings;
    }

    @Override
    public String getInputValidationResult(boolean asRequiredInput)
    {
        // When not required, the result is always Success. When required, it starts as
        // NotSpecified and stays that way unless an index-based choice exists, even in
        // multi-choice style with flags set. A found value checks its nested set with false, so it
        // gives Success.
        String validationResult = asRequiredInput ? "NotSpecified" : "Success";

        if (asRequiredInput)
        {
            ChooserInputValue singleValue = this.getChooserInputValue();

            if (singleValue != null)
            {
                validationResult = singleValue.getInputValidationResult(true);
            }
        }

        return validationResult;
    }

    @Override
    public String getSerializedValue()
    {
        String serializedValue = null;

        if (ChooserInputValueSetStyle.SingleChoice.equals(this.style))
        {
            // For example, index 1 with data "X" and no nested set gives "X"; with no valid index
            // the result is null.
            ChooserInputValue singleValue = this.getChooserInputValue();

            if (singleValue != null)
            {
                serializedValue = singleValue.getSerializedValue();
            }
        }
        else if (ChooserInputValueSetStyle.MultiChoice.equals(this.style))
        {
            // For example, selected values with data "A" and "C" give "A|C". With nothing selected
            // the result is null rather than an empty string.
            ArrayList<ChooserInputValue> selectedValues = this.getSelectedValues();
            if (selectedValues != null && 0 < selectedValues.size())
            {
                String[] selectedValueNames = new String[selectedValues.size()];

                for (int i = 0; i < selectedValues.size(); i++)
                {
                    selectedValueNames[i] = selectedValues.get(i).getSerializedValue();
                }

                serializedValue = this.join(selectedValueNames);
            }
        }

        return serializedValue;
    }

    /**
     * Gets the selected value, if any.
     *
     * @return {@link ChooserInputValueSet#selectedValue} if set, otherwise {@link ChooserInputValueSet#defaultValue}.
     */
    public int getValue()
    {
        // Any selectedValue of 0 or more overrides the default. For example, selectedValue -1 and
        // default 2 give 2, and setting selectedValue back to -1 restores the default.
        return -1 < selectedValue ? selectedValue : defaultValue;
    }

    /**
     * Gets values names.
     */
    public String[] getValueNames()
    {
        // Names are in the same index order as values, and a name may be null if its key was
        // missing.
        String[] names = new String[this.values.size()];

        ChooserInputValue singleValue;

        for (int i = 0; i < this.values.size(); i++)
        {
            singleValue = this.values.get(i);
            names[i] = singleValue.name;
        }

        return names;
    }

    /**
     * Sets all selected items.
     */
    public void setCheckedItems(boolean[] checked)
    {
        ChooserInputValue singleValue;

        // The array must be at least as long as values, or an ArrayIndexOutOfBoundsException is
        // thrown; extra entries are ignored. Only the flags change, not the selectedValue index.
        for (int i = 0; i < this.values.size(); i++)
        {
            singleValue = this.values.get(i);
            singleValue.setIsSelected(checked[i]);
        }
    }

    /**
     * Sets selected value.
     */
    public void setSelectedValue(int value)
    {
        // There is no range check here. An out-of-range index is stored, and getChooserInputValue
        // later turns it into null.
        this.selectedValue = value;
    }
}
