package com.belsavik.mobilebenefits.connection;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belsavik.mobilebenefits.preconditions.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UriUtils 
{
    /**
     * Appends the query parameters in the {@code source} uri to the
     * query parameters in the {@code destination} uri.
     *
     * @param source the source whose query parameters are appended
     * @param destination the destination that has the query parameters appended to it
     * @return the result of merge operation
     */
    public static Uri mergeQuery(Uri source, Uri destination) 
    {
        // Names are unique here, and getQueryParameter returns only the first value, so a source
        // with a=1&a=2 contributes only a=1. A destination parameter with the same name is kept
        // alongside the appended one.
        Set<String> paramNames = source.getQueryParameterNames();
        final Uri.Builder result = destination.buildUpon();
        for (String paramName : paramNames) 
        {
          result.appendQueryParameter(paramName, source.getQueryParameter(paramName));
        }
        return result.build();
    }

    private static String urlEncode(String s) 
    { 
        // A null map value fails here instead of being encoded as "null".
        Preconditions.checkNotNull(s);
        try 
        {
            // Form encoding, so a space becomes '+'. Keys are not encoded at all.
            return URLEncoder.encode(s, "utf-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            // Java requires every platform to support UTF-8, so this is not expected to happen.
            throw new IllegalStateException("Unable to encode using UTF-8");
        }
    }

    /**
     * Converts a map of params to a query string
     */
    public static String toQueryString(@Nullable Map<String, String> params) 
    {
        // An empty map also yields "", through the join below.
        if (params == null) 
        {
            return "";
        }
        
        final List<String> paramStrings = new ArrayList<>();
        for (Map.Entry<String, String> kvp : params.entrySet())
        {
            // For example, {"q": "a b"} gives "q=a+b". Pairs follow the map's iteration order.
            paramStrings.add(kvp.getKey() + "=" + urlEncode(kvp.getValue()));
        }

        return TextUtils.join("&", paramStrings);
    }
}
