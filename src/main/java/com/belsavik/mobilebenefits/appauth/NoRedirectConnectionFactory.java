/*
 * Supplies AppAuth with HTTPS connections opened through HttpsConnector; the constructor is
 * private, so INSTANCE is the shared builder.
 */
package com.belsavik.mobilebenefits.appauth;

import android.net.Uri;

import com.belsavik.mobilebenefits.connection.HttpsConnector;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.connectivity.ConnectionBuilder;

public class NoRedirectConnectionFactory implements ConnectionBuilder {
    public static final NoRedirectConnectionFactory INSTANCE = new NoRedirectConnectionFactory();

    private NoRedirectConnectionFactory() {
    }

    @Override
    public HttpURLConnection openConnection(Uri uri)
            throws IOException {
        HttpsURLConnection conn = HttpsConnector.openConnection(uri);

        // Redirect responses are returned to AppAuth instead of being followed by the connection.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
