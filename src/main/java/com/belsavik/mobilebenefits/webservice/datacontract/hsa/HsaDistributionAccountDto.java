/*
 * Serializable Moshi-mapped account usable as a distribution target. It carries a usability flag,
 * a form URL, and error and success messages, and its toString gives the private name field.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class HsaDistributionAccountDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @Json(name = "AccountId")
  public String accountId;

  @Json(name = "Name")
  private String name;

  @Json(name = "AccountType")
  public String accountType;

  /**
   * A missing key leaves this false.
   */
  @Json(name = "IsUsable")
  public boolean isUsable;

  @Json(name = "FormUrl")
  public String formUrl;

  @Json(name = "ErrorMessage")
  public String errorMessage;

  @Json(name = "ErrorMessageType")
  public String errorMessageType;

  @Json(name = "SuccessMessage")
  public String successMessage;

  @Override
  public String toString() {
    return this.name;
  }

}
