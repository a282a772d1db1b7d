package com.belsavik.mobilebenefits.webservice.datacontract;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Strict reading of server JSON: with {@link #FACTORY} added to a Moshi builder, every adapter it
 * builds refuses a JSON name that the Java type does not declare (JsonDataException), at any depth.
 */
public final class StrictJsonAdapter
{
    public static final JsonAdapter.Factory FACTORY = new JsonAdapter.Factory()
    {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi)
        {
            return moshi.nextAdapter(this, type, annotations).failOnUnknown();
        }
    };

    private StrictJsonAdapter()
    {
    }
}
