/*
 * Hosts a loading screen whose message and progress bar style depend on a LoadingState and message
 * arguments. onCreateView asks LoadingMessages for the text and for whether the state means
 * submitting. It picks the horizontal or normal bar accordingly and hands that bar to one
 * ProgressBarListener kept for the fragment's lifetime.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.ProgressBarListener;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.LoadingMessages;

/**
 * Shows a loading message with a progress bar. loadingViewType and args must be assigned before
 * the view is created, since onCreateView reads them; they are kept in the saved state when the
 * fragment is recreated.
 */
public class LoadingFragment extends Fragment {
    private static final String LOADING_VIEW_TYPE_KEY = "loadingViewType";
    private static final String ARGS_KEY = "args";
    public LoadingState loadingViewType;
    public Object[] args;
    /**
     * Outlives individual views; each onCreateView points it at the newly chosen bar.
     */
    private ProgressBarListener updateProgressBarOnPostProgressChangedHandler;

    private ProgressBarListener getUpdateProgressBarOnPostProgressChangedHandler()
    {
        // Created lazily on first use and reused afterwards
        if (updateProgressBarOnPostProgressChangedHandler == null)
            updateProgressBarOnPostProgressChangedHandler = new ProgressBarListener(null);
        return updateProgressBarOnPostProgressChangedHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment restores here; on first creation the public fields keep
        // whatever the caller assigned.
        if (savedInstanceState != null) {
            this.loadingViewType = (LoadingState) savedInstanceState.getSerializable(LOADING_VIEW_TYPE_KEY);
            this.args = (Object[]) savedInstanceState.getSerializable(ARGS_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        String message = LoadingMessages.getLoadingMessage(getActivity(), this.loadingViewType, this.args);
        TextView textView = view.findViewById(R.id.textview_loading_label);
        textView.setText(message);

        ProgressBar horizontal = view.findViewById(R.id.progressbar_loading_horizontal);
        ProgressBar normal = view.findViewById(R.id.progressbar_loading_normal);

        boolean isSubmitting = LoadingMessages.isSubmitting(this.loadingViewType);
        // Submitting states get the horizontal bar and others the normal one; only the chosen bar
        // is visible.
        ProgressBar progressBar = isSubmitting ? horizontal : normal;
        if (isSubmitting) {
            normal.setVisibility(View.GONE);
            horizontal.setVisibility(View.VISIBLE);
        }
        else {
            normal.setVisibility(View.VISIBLE);
            horizontal.setVisibility(View.GONE);
        }

        ProgressBarListener progressBarListener = getUpdateProgressBarOnPostProgressChangedHandler();
        // Rebound on each view creation so updates reach the bar in the current layout.
        progressBarListener.setProgressBar(progressBar);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LOADING_VIEW_TYPE_KEY, this.loadingViewType);
        // Stored as a Serializable Object[], so every element of args must itself be serializable
        // for the state to be saved.
        outState.putSerializable(ARGS_KEY, this.args);
    }
}
