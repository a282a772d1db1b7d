package com.belsavik.mobilebenefits.connection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Hook for configuring connections before they are used
 */
class ConnectionConfigurer 
{
    /**
     * Runs before HttpsConnector sets timeouts, so any timeout set here is overwritten.
     */
    static void configure(HttpsURLConnection connection) 
    {
        // currently makes no changes to the connection
    }
}
