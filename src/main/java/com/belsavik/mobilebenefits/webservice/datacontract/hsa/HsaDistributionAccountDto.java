package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;

public class HsaDistributionAccountDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "AccountId")
  public String accountId;

  @e_2(name = "Name")
  private String name;

  @e_2(name = "AccountType")
  public String accountType;

  @e_2(name = "IsUsable")
  public boolean isUsable;

  @e_2(name = "FormUrl")
  public String formUrl;

  @e_2(name = "ErrorMessage")
  public String errorMessage;

  @e_2(name = "ErrorMessageType")
  public String errorMessageType;

  @e_2(name = "SuccessMessage")
  public String successMessage;

  /**
   * name is private with no getter, so this is its only accessor. Returns null when name was never
   * assigned.
   */
  @Override
  public String toString() {
    return this.name;
  }

}
