package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;

public class HsaContributionAccountDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "AccountId")
  public String accountId;

  @e_2(name = "Name")
  private String name;

  @e_2(name = "AccountType")
  public String accountType;

  @e_2(name = "IsUsable")
  public boolean isUsable;

  @e_2(name = "ErrorMessage")
  public String errorMessage;

  @e_2(name = "ErrorMessageType")
  public String errorMessageType;

  @e_2(name = "SuccessMessage")
  public String successMessage;

  /**
   * name is private and has no getter, so it is exposed only here. Returns null if unset.
   */
  @Override
  public String toString() {
    return this.name;
  }

}
