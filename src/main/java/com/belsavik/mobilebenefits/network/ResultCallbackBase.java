package com.belsavik.mobilebenefits.network;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Implementing callback for results
 *
 * @param <T> the data container type
 */
public abstract class ResultCallbackBase<T, A> implements ResultCallback<T> {
    /**
     * Held weakly so a pending request doesn't keep the Activity or Fragment alive.
     */
    private final WeakReference<A> contextRef;

    protected ResultCallbackBase(A context) {
        contextRef = new WeakReference<>(context);
    }

    protected abstract void handleGetDataIsSuccessful(ResultHolder<T> result, A context);

    protected abstract void handleGetDataIsUnsuccessful(ResultHolder<T> result, A context);

    /**
     * Activity lifecycle aware result callback.
     * Only gets passed the result if the Activity is still running.
     *
     * @param result results
     */
    @Override
    public void onCallback(ResultHolder<T> result) {
        A context = contextRef.get();

        boolean deliverResult = false;
        // Once collected, the result is dropped. Contexts other than Activity or Fragment are
        // delivered whenever still reachable.
        if (context != null) {
            deliverResult = true;
            if (context instanceof Activity) {
                deliverResult &= !((Activity) context).isFinishing();
            } else if (context instanceof Fragment) {
                // A Fragment only gets results while attached to an Activity that isn't finishing.
                Activity activity = ((Fragment) context).getActivity();
                deliverResult &= activity != null && !activity.isFinishing();
            }
        }

        if (!deliverResult) return;

        // A null result goes to the successful handler with null, and so does a result without a
        // login result.
        if (result == null || !result.isUnsuccessful()) {
            handleGetDataIsSuccessful(result, context);
        } else {
            handleGetDataIsUnsuccessful(result, context);
        }
    }
}
