package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.List;

/**
 * Holds lists of FundedAccountDto and both HSA account DTOs, which must stay Serializable. The
 * list fields remain null unless assigned, so check before iterating.
 */
public class HsaTransactionAccountsDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "IsHSAContributionAllowed")
  public boolean isHSAContributionAllowed;

  @e_2(name = "IsHSADistributionAllowed")
  public boolean isHSADistributionAllowed;

  @e_2(name = "HsaContributionErrorMessage")
  public String hsaContributionErrorMessage;

  @e_2(name = "HsaDistributionErrorMessage")
  public String hsaDistributionErrorMessage;

  @e_2(name = "DistributionToAccounts")
  public List<HsaDistributionAccountDto> distributionToAccounts;

  @e_2(name = "ContributionFromAccounts")
  public List<HsaContributionAccountDto> contributionFromAccounts;

  @e_2(name = "AnalyticsScreenName")
  public String analyticsScreenName;

  @e_2(name = "FundedAccounts")
  public List<FundedAccountDto> fundedAccounts;

}
