/*
 * Static helpers that read required or optional string fields and string lists from org.json
 * objects, reporting an absent required field as JSONException and an absent optional one as null.
 */
package com.belsavik.mobilebenefits.appauth;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * some JSON utilities
 */
class JsonUtils {

    /**
     * Throws JSONException when the key is absent; the null check after getString turns a null
     * result into the same exception type.
     */
    public static String requireString(JSONObject json,
                                       String field) throws JSONException {
        Preconditions.checkNotNull(json, "json must not be null");
        Preconditions.checkNotNull(field, "field must not be null");

        if (!json.has(field)) {
            throw new JSONException("field \"" + field
                    + "\" not found in json object");
        }

        String value = json.getString(field);
        if (null == value) {
            throw new JSONException("field \"" + field
                    + "\" is mapped to a null value");
        }
        return value;
    }


    /**
     * A null array yields an empty list; each element is converted with toString, so [1, "x"]
     * becomes ["1", "x"], and a null element is rejected by checkNotNull.
     */
    public static List<String> toStringList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();

        if (null != jsonArray) {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object o = jsonArray.get(i);
                Preconditions.checkNotNull(o);
                list.add(o.toString());
            }
        }
        return list;
    }

    /**
     * Same checks as requireString, except an absent key returns null instead of throwing.
     */
    public static String optString(JSONObject json,
                                   String field)
            throws JSONException {
        Preconditions.checkNotNull(json, "json must not be null");
        Preconditions.checkNotNull(field, "field must not be null");
        if (!json.has(field)) {
            return null;
        }

        String value = json.getString(field);
        if (null == value) {
            throw new JSONException("field \"" + field
                    + "\" is mapped to a null value");
        }
        return value;
    }

    public static List<String> getStringList(JSONObject json,
                                             String field) throws JSONException {
        Preconditions.checkNotNull(json, "json must not be null");
        Preconditions.checkNotNull(field, "field must not be null");

        if (!json.has(field)) {
            throw new JSONException("field \"" + field
                    + "\" not found in json object");
        }

        // getJSONArray throws JSONException if the value is not an array.
        return toStringList(json.getJSONArray(field));
    }
}
