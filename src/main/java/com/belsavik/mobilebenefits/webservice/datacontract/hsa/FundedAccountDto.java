/*
 * Serializable holder for one funded account, filled by Moshi through the @Json key names. It
 * pairs a contribution side and a distribution side, each with an allowed flag, a form URL and an
 * error message with its type.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class FundedAccountDto implements Serializable {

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
  @Json(name = "IsHSAContributionAllowed")
  public boolean isHSAContributionAllowed;

  @Json(name = "ContributionFormUrl")
  public String contributionFormUrl;

  @Json(name = "ContributionErrorMessage")
  public String contributionErrorMessage;

  @Json(name = "ContributionErrorMessageType")
  public String contributionErrorMessageType;

  @Json(name = "IsHSADistributionAllowed")
  public boolean isHSADistributionAllowed;

  @Json(name = "DistributionFormUrl")
  public String distributionFormUrl;

  @Json(name = "DistributionErrorMessage")
  public String distributionErrorMessage;

  @Json(name = "DistributionErrorMessageType")
  public String distributionErrorMessageType;

  @Override
  public String toString() {
    // String conversion yields the account name, or null when the JSON had no name.
    return this.name;
  }

}
