/*
 * Serializable Moshi-mapped payload combining contribution and distribution allowed flags and
 * error messages with three account lists: distribution targets, contribution sources and funded
 * accounts.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class HsaTransactionAccountsDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @Json(name = "IsHSAContributionAllowed")
  public boolean isHSAContributionAllowed;

  @Json(name = "IsHSADistributionAllowed")
  public boolean isHSADistributionAllowed;

  @Json(name = "HsaContributionErrorMessage")
  public String hsaContributionErrorMessage;

  @Json(name = "HsaDistributionErrorMessage")
  public String hsaDistributionErrorMessage;

  /**
   * Stays null, not empty, when the key is absent.
   */
  @Json(name = "DistributionToAccounts")
  public List<HsaDistributionAccountDto> distributionToAccounts;

  @Json(name = "ContributionFromAccounts")
  public List<HsaContributionAccountDto> contributionFromAccounts;

  @Json(name = "AnalyticsScreenName")
  public String analyticsScreenName;

  /**
   * Each element also carries its own per-direction flags and form URLs.
   */
  @Json(name = "FundedAccounts")
  public List<FundedAccountDto> fundedAccounts;

}
