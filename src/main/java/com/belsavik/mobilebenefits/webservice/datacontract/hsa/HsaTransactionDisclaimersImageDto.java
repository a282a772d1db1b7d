/*
 * Serializable Moshi-mapped pair of disclaimer renditions: the items as a Base64-encoded image
 * string and the same items as an HTML string.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class HsaTransactionDisclaimersImageDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @Json(name = "DisclaimerItemsAsImageAsBase64String")
  public String disclaimerItemsAsImageAsBase64String;

  @Json(name = "DisclaimerItemsAsHtmlString")
  public String disclaimerItemsAsHtmlString;

}
