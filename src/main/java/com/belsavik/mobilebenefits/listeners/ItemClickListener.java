/*
 * Forwards adapter-view item clicks to a CameraRollFragment, passing only the clicked position to
 * its itemSelected method and ignoring the view and row id.
 */
package com.belsavik.mobilebenefits.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.belsavik.mobilebenefits.fragment.CameraRollFragment;

public class ItemClickListener implements AdapterView.OnItemClickListener {
    private CameraRollFragment fragment;

    public ItemClickListener(CameraRollFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.itemSelected(position);
    }
}
