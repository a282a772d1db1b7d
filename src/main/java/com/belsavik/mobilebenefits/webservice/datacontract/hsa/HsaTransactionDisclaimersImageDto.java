package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Must stay Serializable, because HsaTransactionDisclaimersDto holds it in a serialized field.
 */
public class HsaTransactionDisclaimersImageDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "DisclaimerItemsAsImageAsBase64String")
  public String disclaimerItemsAsImageAsBase64String;

  @e_2(name = "DisclaimerItemsAsHtmlString")
  public String disclaimerItemsAsHtmlString;

}
