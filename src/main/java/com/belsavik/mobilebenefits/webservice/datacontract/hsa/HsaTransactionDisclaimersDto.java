package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing this object also serializes its non-null HsaDisclaimerDto and image fields, so both
 * types must remain Serializable.
 */
public class HsaTransactionDisclaimersDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "Disclaimers")
  public List<HsaDisclaimerDto> disclaimers;

  @e_2(name = "DisclaimersHtml")
  public String disclaimersHtml;

  @e_2(name = "HsaTransactionDisclaimersImageDto")
  public HsaTransactionDisclaimersImageDto hsaTransactionDisclaimersImageDto;

  @e_2(name = "SubmitUrl")
  public String submitUrl;

  @e_2(name = "AnalyticsScreenName")
  public String analyticsScreenName;

  @e_2(name = "MonitorTransaction")
  public boolean monitorTransaction;

}
