/*
 * Names each kind of credential that a Credentials object can carry, one per factory method.
 */
package com.belsavik.mobilebenefits.credential;

public enum CredentialType
{
    UsernamePassword,
    TicketPin,
    IdpToken,
    IdpAccessToken,
    AccessToken,
    IdpFingerprintToken,
    AppAuthAccessToken
}
