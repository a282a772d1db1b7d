package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * Kinds of row view, worked out on the device by ListItem from its fields (not sent by the
 * server). The ordinal is the adapter's view type.
 */
public enum ListItemViewBuilderType
{
    Unspecified,
    Actions,
    AttributedLine,
    ChooserInput,
    ClaimAmountByExpenseInput,
    DatePickerInput,
    HtmlContent,
    Lines,
    TextFieldInput
}
