/*
 * Backs an input that asks for linked resources. The required flag, uri and maximum count come
 * from JSON, while hasAtLeastOneLinkedResource is set from outside at run time. Validation reports
 * "Success" or "NotSpecified" from that flag, and the serialized value is the same flag as "true"
 * or "false".
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class LinkedResourceInput implements Serializable, IInputSerializedValue, IInputValidator {
    public LinkedResourceInput() {

    }

    //Deserialized
    //-------------------------------------------------------------------

    @Json(name = "Uri")
    public String uri;

    /**
     * Boxed so an absent key stays null, which the validator treats the same as false.
     */
    @Json(name = "IsLinkedResourceRequired")
    private Boolean isLinkedResourceRequired;

    @Json(name = "MaxNumberLinkedResources")
    public int maxNumberLinkedResources;

    //-------------------------------------------------------------------
    public boolean hasAtLeastOneLinkedResource;

    //-----------------
    //IInputValidator
    //-----------------

    @Override
    public String getInputValidationResult(boolean asRequiredInput) {
        // Required input passes only once at least one resource is attached; optional input, also
        // when the flag is absent, always passes. The asRequiredInput argument is not consulted.
        String inputValidationResult;
        if (Boolean.TRUE.equals(isLinkedResourceRequired)) {
            if (hasAtLeastOneLinkedResource) {
                inputValidationResult = "Success";
            }
            else {
                inputValidationResult = "NotSpecified";
            }
        }
        else {
            inputValidationResult = "Success";
        }
        return inputValidationResult;
    }

    //-----------------
    //IInputSerializedValue
    //-----------------

    @Override
    public String getSerializedValue() {
        // A required input with no resource attached serializes as "false", matching its
        // "NotSpecified" validation result.
        return Boolean.valueOf(hasAtLeastOneLinkedResource).toString();
    }

    private static final long serialVersionUID = 1L;
}
