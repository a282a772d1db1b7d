/*
 * Enumerates four service kinds, one of them Unknown, with no attached data.
 */
package com.belsavik.mobilebenefits.support;

public enum ServiceType
{
    Unknown,
    IdpService,
    AuthorizationServices,
    ConsumerService
}
