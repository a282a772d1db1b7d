package com.belsavik.mobilebenefits.headers;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.LoginPreferences;

import java.util.HashMap;
import java.util.Map;

public class AuthHeaders 
{
  /** Header key used for the user agent: "lh1-user-agent" */
  public final static String X_LH1_USER_AGENT_HEADER = "lh1-user-agent";
  /** Header key used for the content/MIME type that the caller understands: "lh1-accept" */
  public final static String X_LH1_ACCEPT_HEADER = "lh1-accept";
  /** Header key used for the product instance ID: "product-instance-id" */
  public final static String X_PRODUCT_INSTANCE_ID_HEADER = "product-instance-id";

  /** Builds a string that can be used for the lh1-user-agent header */
  private static String buildUserAgent() 
  {
    // Read on every call and never cached, so a changed device UUID appears in the next set of
    // headers built.
    LoginPreferences loginPrefs = LoginPreferences.getInstance(MobileBenefits.getAppContext());
    String deviceUuid = loginPrefs.getDeviceUuid();
    
    // Argument order must match the ten placeholders. The result looks like
    // "Lighthouse1Mobile/<appVersion> (Make:<brand>; Model:<model>; DeviceId:<uuid>)
    // Android/<release>".
    return String.format( "%s/%s (%s:%s; %s:%s; %s:%s) %s/%s", "Lighthouse1Mobile", MobileBenefits.getAppVersion(),                               
                          "Make", Build.BRAND,                                  
                          "Model", Build.MODEL,                                
                          "DeviceId", deviceUuid,
                          "Android", Build.VERSION.RELEASE);
  }

  /** Returns the value to use for an HTTP Authorization header with Bearer authentication for the given token */
  public static String bearerAuth(final String token) 
  {
      return "Bearer " + token;
  }

  /** Returns the value to use for an HTTP Authorization header with Basic authentication for the given username and password */
  public static String basicAuth(final String username, final String password) 
  {      
      return "Basic " + base64Encode( String.format("\\%s:%s", username, password));
  }

  /** Builds the common request headers */
  public static Map<String, String> buildHeaders(Context context) 
  {
      Map<String, String> headers = new HashMap<>();
      // HashMap gives no header order. The user agent is rebuilt on each call, and the other two
      // values come from string resources of the given context.
      headers.put(X_LH1_USER_AGENT_HEADER, buildUserAgent());
      headers.put(X_PRODUCT_INSTANCE_ID_HEADER, context.getString(R.string.ProductInstanceId));
      headers.put(X_LH1_ACCEPT_HEADER, context.getString(R.string.CommunicationLh1AcceptHeaderScreen));

      return headers;
  }

  /** Base64-encodes the string's bytes without line wrapping */
  public static String base64Encode(String unencoded)
  {
    // NO_WRAP keeps the output on one line. A line break inside a header value would split the
    // header.
    return Base64.encodeToString(unencoded.getBytes(), Base64.NO_WRAP);
  }

  /**
   * Returns a value of the form "Ticket:&lt;ticket&gt;; Pin:&lt;pin&gt;"
   * for the given ticket and pin.
   */
  public static String ticketAuth(final String ticketId, final String pin)
  {
      // For example, ("T1", "1234") gives "Ticket:T1; Pin:1234". A null argument is formatted as
      // "null".
      return String.format("%s:%s; %s:%s", "Ticket", ticketId, "Pin", pin);
  }

}
