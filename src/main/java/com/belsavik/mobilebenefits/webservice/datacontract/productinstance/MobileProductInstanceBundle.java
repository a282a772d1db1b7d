/*
 * Carries a product instance id plus named string parameters, and converts itself to and from a
 * JSON string using a Moshi instance configured the same way in both directions. getParameter
 * scans the parameter list, which must be non-null, for a name match.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import com.belsavik.mobilebenefits.webservice.datacontract.StrictJsonAdapter;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class MobileProductInstanceBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "MobileProductInstanceId")
    public String mobileProductInstanceId;

    @Json(name = "Parameters")
    private List<MobileProductInstanceParameter> Parameters;

    public static MobileProductInstanceBundle fromSerializedString(String serializedString)
    {
        MobileProductInstanceBundle mobileProductInstanceBundle = null;

        try
        {
            final Moshi.Builder builder = new Moshi.Builder();
            // Factories added first are consulted first, so StrictJsonAdapter.FACTORY is tried
            // before the Kotlin reflection factory; toSerializedString repeats this order so its
            // output reads back here.
            builder.add(StrictJsonAdapter.FACTORY);
            builder.add(new KotlinJsonAdapterFactory());

            final Moshi moshi = builder.build();
            final JsonAdapter<MobileProductInstanceBundle> jsonAdapter = moshi.adapter(MobileProductInstanceBundle.class);
            mobileProductInstanceBundle = jsonAdapter.fromJson(serializedString);
        }
        catch (final IOException exception)
        {
            // On IOException the trace is printed and null is returned; fromJson also yields null
            // for the literal JSON null.
            exception.printStackTrace();
        }

        return mobileProductInstanceBundle;
    }

    public String getParameter(String parameterName)
    {
        // Linear, case-sensitive scan; with duplicates the first wins, e.g. [A=1, A=2] gives "1"
        // for "A".
        for (MobileProductInstanceParameter mobileProductInstanceParameter : Parameters)
        {
            if (mobileProductInstanceParameter.name.equals(parameterName))
            {
                return mobileProductInstanceParameter.value;
            }
        }

        return null;
    }

    public String toSerializedString()
    {
        final Moshi.Builder builder = new Moshi.Builder();
        builder.add(StrictJsonAdapter.FACTORY);
        builder.add(new KotlinJsonAdapterFactory());

        final Moshi moshi = builder.build();
        final JsonAdapter<MobileProductInstanceBundle> jsonAdapter = moshi.adapter(MobileProductInstanceBundle.class);
        return jsonAdapter.toJson(this);
    }
}
