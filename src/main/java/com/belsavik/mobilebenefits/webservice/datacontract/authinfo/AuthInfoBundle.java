package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import c.e.a.e_2;

/**
 * Groups three screen bundles; any field left unset stays null, so check each before use.
 */
public class AuthInfoBundle
{
    @e_2(name="LoginInformationBundle")
    public LoginInformationBundle loginInformationBundle;

    @e_2(name="RsaSecurityChallengeBundle")
    public RsaSecurityChallengeBundle rsaSecurityChallengeBundle;

    @e_2(name="SecurityQuestionsBundle")
    public SecurityQuestionsBundle securityQuestionsBundle;
}
