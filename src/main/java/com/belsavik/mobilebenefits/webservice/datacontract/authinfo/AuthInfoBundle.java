/*
 * Groups three authentication steps (login information, an RSA challenge and security questions),
 * each wrapping a Screen; Moshi leaves a field null when its key is absent.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import com.squareup.moshi.Json;

public class AuthInfoBundle
{
    @Json(name="LoginInformationBundle")
    public LoginInformationBundle loginInformationBundle;

    @Json(name="RsaSecurityChallengeBundle")
    public RsaSecurityChallengeBundle rsaSecurityChallengeBundle;

    @Json(name="SecurityQuestionsBundle")
    public SecurityQuestionsBundle securityQuestionsBundle;
}
