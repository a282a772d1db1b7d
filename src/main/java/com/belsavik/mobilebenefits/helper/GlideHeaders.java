/*
 * Builds a Glide header set that carries the app's default request headers plus a bearer
 * Authorization header, so image loads send the same credentials as other calls.
 */
package com.belsavik.mobilebenefits.helper;

import android.content.Context;

import com.belsavik.mobilebenefits.headers.AuthHeaders;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Iterator;
import java.util.Map;

public final class GlideHeaders {

    /**
     * Creates Glide headers from the default headers plus the authorization header.
     */

    public static final LazyHeaders.Builder createGlideHeaders(Context context, String accessToken) {
        Map<String, String> headers = AuthHeaders.buildHeaders(context);

        // Added after the defaults, so Map.put replaces any Authorization entry that buildHeaders
        // already put in the map.
        headers.put("Authorization", AuthHeaders.bearerAuth(accessToken));

        LazyHeaders.Builder glideHeaders = new LazyHeaders.Builder();

        Iterator<Map.Entry<String, String>> i = headers.entrySet().iterator();
        while ( i.hasNext() ) {
            Map.Entry<String, String> pair = i.next();
            glideHeaders.addHeader(pair.getKey(), pair.getValue());
        }
        return glideHeaders;
    }

    /**
     * Private constructor, so the class is used only through its static builder.
     */
    private GlideHeaders() {
    }
}
