package com.belsavik.mobilebenefits.webservice.datacontract.hsa;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Package-private, so only code in this package, such as HsaTransactionDisclaimersDto, can name
 * this type.
 */
class HsaDisclaimerDto implements Serializable {

  private static final long serialVersionUID = 1L;

  @e_2(name = "Header")
  public String header;

  @e_2(name = "Text")
  public String text;

}
