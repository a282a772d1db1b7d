/*
 * Ends a screen once a credentialed request for the consumer endpoint returns. On success the
 * response data, cast to StringHolder, has its value stored as the consumer endpoint in the
 * IdpRegistry singleton, and then the activity finishes. On failure the result goes to the
 * activity's own error handling.
 */
package com.belsavik.mobilebenefits.screenresponse;

import com.belsavik.mobilebenefits.StringHolder;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.support.IdpRegistry;

public class FinishScreenHandler<T, A extends ScreenActivity> extends com.belsavik.mobilebenefits.network.ResultCallbackBase<T, A>
{
    FinishScreenHandler(A activity)
    {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(com.belsavik.mobilebenefits.network.ResultHolder<T> holder, A activity)
    {
        StringHolder stringHolder = (StringHolder) holder.data;
        IdpRegistry.getInstance().setConsumerEndpoint(stringHolder.getValue());

        activity.finishSuccessfully();
    }

    @Override
    public void handleGetDataIsUnsuccessful(com.belsavik.mobilebenefits.network.ResultHolder<T> holder, A activity)
    {
        activity.handleObjectFromUnsuccessfulRequest(holder);
    }
}
