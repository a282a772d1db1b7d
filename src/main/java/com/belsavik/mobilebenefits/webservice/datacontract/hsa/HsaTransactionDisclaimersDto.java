/*
 * Serializable Moshi-mapped bundle carrying disclaimers in three forms: a structured list, an HTML
 * string and an image DTO. It also holds the submit URL, an analytics screen name and a monitoring
 * flag.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class HsaTransactionDisclaimersDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @Json(name = "Disclaimers")
  public List<HsaDisclaimerDto> disclaimers;

  @Json(name = "DisclaimersHtml")
  public String disclaimersHtml;

  /**
   * The JSON key matches the type name, not a shorter field label.
   */
  @Json(name = "HsaTransactionDisclaimersImageDto")
  public HsaTransactionDisclaimersImageDto hsaTransactionDisclaimersImageDto;

  @Json(name = "SubmitUrl")
  public String submitUrl;

  @Json(name = "AnalyticsScreenName")
  public String analyticsScreenName;

  /**
   * A missing key leaves this false.
   */
  @Json(name = "MonitorTransaction")
  public boolean monitorTransaction;

}
