package com.belsavik.mobilebenefits.connection;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.headers.AuthHeaders;
import com.belsavik.mobilebenefits.preconditions.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper for opening a connection to a URL using the https scheme
 *
 * It applies the connection configuration, see {@link ConnectionConfigurer}, and sets timeouts
 */
public final class HttpsConnector 
{
    /** The number of milliseconds to wait for a connection to obtain a connection. Default is 60 seconds. */
    private static final int connectTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(60);
    /** The number of milliseconds to wait for a connection to obtain data from a server. Default is 60 seconds. */
    private static final int readTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(60);

    /** Opens an HttpsURLConnection to the given URI */
    public static HttpsURLConnection openConnection(final Uri uri) throws IOException
    {
        Preconditions.checkNotNull(uri, "uri must not be null");
        // Every other scheme is rejected before a connection exists, so the cast below only ever
        // sees an https URL.
        Preconditions.checkArgument("https".equals(uri.getScheme()), "only https connections are permitted");

        final URL url = new URL(uri.toString());
        // This does not connect yet. Headers and other request settings can still be changed until
        // the caller connects or reads.
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        ConnectionConfigurer.configure(connection);
        // Set after the configurer, so these 60 s (60000 ms) values always win.
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);

        return connection;
    }

    
    /** Opens an HttpsURLConnection to the given URI */
    public static HttpsURLConnection openConnection(final String uri) throws IOException
    {
        // Uri.parse does not validate. A malformed string fails at the scheme check or in the URL
        // constructor.
        return openConnection(Uri.parse(uri));
    }

    /** Sets the common request headers on the connection */
    public static void applyHeaders(HttpsURLConnection connection, Context context)
    {
        // Must run before the connection is connected, because setRequestProperty throws
        // IllegalStateException after that.
        for(Map.Entry<String,String> entry : AuthHeaders.buildHeaders(context).entrySet()) 
        {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

}
