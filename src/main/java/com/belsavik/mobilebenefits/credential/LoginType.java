/*
 * Lists three login types, a separate and shorter set than CredentialType.
 */
package com.belsavik.mobilebenefits.credential;

public enum LoginType
{
    RsaIdpNative,
    TicketPin,
    UsernamePassword
}
