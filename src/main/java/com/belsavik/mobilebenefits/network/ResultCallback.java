package com.belsavik.mobilebenefits.network;

/**
 * Results are given to this interface by RestRequestTask
 */
public interface ResultCallback<T> {
    /**
     * Receives exactly one ResultHolder per request, from onPostExecute on the main thread.
     */
    void onCallback(ResultHolder<T> result);
}
