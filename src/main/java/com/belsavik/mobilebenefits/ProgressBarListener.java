/*
 * Forwards percent progress reports from the network layer to an Android ProgressBar, which can be
 * swapped or cleared at any time.
 */
package com.belsavik.mobilebenefits;

import android.widget.ProgressBar;

import com.belsavik.mobilebenefits.network.ProgressListener;

public class ProgressBarListener implements ProgressListener {

    private ProgressBar progressBar;

    public ProgressBarListener(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgress(int percent) {
        // A null bar, from the constructor or from setProgressBar, simply drops the update.
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
