/*
 * Holds one sign-in credential as a tagged record, where type tells which public fields are
 * filled. The constructor is private, so only the static factories can create one. Each factory
 * sets type once and fills username and password, ticket and pin, or token, leaving the other
 * fields null.
 */
package com.belsavik.mobilebenefits.credential;

public class Credentials
{
    // Instance data

    public CredentialType type;
    /**
     * Filled only by forUsernamePassword, just as ticket and pin are filled only by forTicketPin.
     */
    public String username;
    public String password;
    public String ticket;
    public String pin;
    /**
     * Shared by all five token factories, so only type tells them apart; for example, forIdpToken
     * and forAccessToken both fill this same field.
     */
    public String token;

    // Constructors

    private Credentials(CredentialType type)
    {
        this.type = type;
    }

    // Factory methods

    public static Credentials forTicketPin(String ticket, String pin)
    {
        final Credentials result = new Credentials(CredentialType.TicketPin);
        result.ticket = ticket;
        result.pin = pin;
        return result;
    }

    public static Credentials forUsernamePassword(String username, String password)
    {
        final Credentials result = new Credentials(CredentialType.UsernamePassword);
        result.username = username;
        result.password = password;
        return result;
    }

    public static Credentials forIdpToken(String token)
    {
        final Credentials result = new Credentials(CredentialType.IdpToken);
        result.token = token;
        return result;
    }

    public static Credentials forIdpFingerprintToken(String token)
    {
        final Credentials result = new Credentials(CredentialType.IdpFingerprintToken);
        result.token = token;
        return result;
    }

    public static Credentials forIdpAccessToken(String token)
    {
        final Credentials result = new Credentials(CredentialType.IdpAccessToken);
        result.token = token;
        return result;
    }

    public static Credentials forAccessToken(String token)
    {
        final Credentials result = new Credentials(CredentialType.AccessToken);
        result.token = token;
        return result;
    }

    public static Credentials forAppAuthAccessToken(String token)
    {
        final Credentials result = new Credentials(CredentialType.AppAuthAccessToken);
        result.token = token;
        return result;
    }
}
