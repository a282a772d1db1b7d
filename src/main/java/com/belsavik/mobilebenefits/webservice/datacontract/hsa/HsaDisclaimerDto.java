/*
 * Package-private Moshi-mapped header and text pair, used as elements of the disclaimers list in
 * HsaTransactionDisclaimersDto.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import com.squareup.moshi.Json;

import java.io.Serializable;

class HsaDisclaimerDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @Json(name = "Header")
  public String header;

  @Json(name = "Text")
  public String text;

}
