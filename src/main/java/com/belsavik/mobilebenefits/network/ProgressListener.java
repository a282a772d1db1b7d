package com.belsavik.mobilebenefits.network;

/**
 * RestRequestTask reports 0 percent when the upload size is zero.
 */
public interface ProgressListener {
    // Percent is between 0 and 100
    void onProgress(int percent);
}
