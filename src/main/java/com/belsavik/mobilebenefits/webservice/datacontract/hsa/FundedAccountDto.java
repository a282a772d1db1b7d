package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * The serialVersionUID is fixed, so adding fields still lets older serialized instances load.
 * Changing the UID would make them unreadable.
 */
public class FundedAccountDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "AccountId")
  public String accountId;

  @e_2(name = "Name")
  private String name;

  @e_2(name = "AccountType")
  public String accountType;

  @e_2(name = "IsHSAContributionAllowed")
  public boolean isHSAContributionAllowed;

  @e_2(name = "ContributionFormUrl")
  public String contributionFormUrl;

  @e_2(name = "ContributionErrorMessage")
  public String contributionErrorMessage;

  @e_2(name = "ContributionErrorMessageType")
  public String contributionErrorMessageType;

  @e_2(name = "IsHSADistributionAllowed")
  public boolean isHSADistributionAllowed;

  @e_2(name = "DistributionFormUrl")
  public String distributionFormUrl;

  @e_2(name = "DistributionErrorMessage")
  public String distributionErrorMessage;

  @e_2(name = "DistributionErrorMessageType")
  public String distributionErrorMessageType;

  /**
   * name is private with no getter, so this is the only way to read it. Returns null when name was
   * never set.
   */
  @Override
  public String toString() {
    return this.name;
  }

}
