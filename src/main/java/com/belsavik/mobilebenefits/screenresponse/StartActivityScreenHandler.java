/*
 * Ends the RSA-challenge login step once the credentialed endpoint request returns. On success it
 * stores the returned StringHolder value as the consumer endpoint in IdpRegistry, finishes the
 * activity and then starts the login screen from Intents.createLoginIntent. On failure it hands
 * the result to the activity's error handling.
 */
package com.belsavik.mobilebenefits.screenresponse;

import com.belsavik.mobilebenefits.StringHolder;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;

public class StartActivityScreenHandler<T, A extends ScreenActivity> extends com.belsavik.mobilebenefits.network.ResultCallbackBase<T, A>
{
    StartActivityScreenHandler(A activity)
    {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(com.belsavik.mobilebenefits.network.ResultHolder<T> holder, A activity)
    {
        StringHolder stringHolder = (StringHolder) holder.data;
        IdpRegistry.getInstance().setConsumerEndpoint(stringHolder.getValue());

        activity.finishSuccessfully();
        activity.startActivity(Intents.createLoginIntent(activity));
    }

    @Override
    public void handleGetDataIsUnsuccessful(com.belsavik.mobilebenefits.network.ResultHolder<T> holder, A activity)
    {
        activity.handleObjectFromUnsuccessfulRequest(holder);
    }
}
