package com.belsavik.mobilebenefits;

import com.belsavik.mobilebenefits.dbi.R;

/**
 * Attribute arrays for obtainStyledAttributes, one per custom view. Views read the values by
 * index, so the order here is the index order.
 */
public final class AttrIds {
    /** Index 0: targetColor, the color of the target lines. */
    public static final int[] BarcodeTargetView = { R.attr.targetColor };

    private AttrIds() {}
}
