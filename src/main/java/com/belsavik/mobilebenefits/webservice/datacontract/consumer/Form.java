package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;
import com.squareup.moshi.Moshi;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of a form POST: ordered key/value pairs, where a key may repeat. Sent as UTF-8 JSON, e.g.
 * {"KeyValuePairs":[{"Key":"ClaimOptionAmount","Value":"12.50"}]}; a null value is left out.
 */
public class Form implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static class KeyValuePair implements Serializable
    {
        private static final long serialVersionUID = 1L;

        @Json(name = "Key")
        public String key;

        @Json(name = "Value")
        public String value;
    }

    @Json(name = "KeyValuePairs")
    private List<KeyValuePair> keyValuePairs = new ArrayList<>();

    public void addKeyValuePair(String key, String value)
    {
        KeyValuePair keyValuePair = new KeyValuePair();
        keyValuePair.key = key;
        keyValuePair.value = value;
        keyValuePairs.add(keyValuePair);
    }

    /**
     * A new form with the pairs of first, then those of second; a null form adds nothing.
     */
    public static Form concat(Form first, Form second)
    {
        Form form = new Form();
        if (first != null)
            form.keyValuePairs.addAll(first.keyValuePairs);
        if (second != null)
            form.keyValuePairs.addAll(second.keyValuePairs);
        return form;
    }

    public byte[] toByteArray()
    {
        String json = new Moshi.Builder().build().adapter(Form.class).toJson(this);
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
