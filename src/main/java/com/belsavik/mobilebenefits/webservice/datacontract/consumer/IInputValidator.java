package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * Checks an input's value.
 */
public interface IInputValidator
{
    /**
     * "Success", or the name of the failure, e.g. "NotSpecified" for a required input left empty.
     */
    String getInputValidationResult(boolean asRequiredInput);
}
