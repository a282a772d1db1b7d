package com.belsavik.mobilebenefits.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

/**
 * Used to generate ColorStateList programmatically (without styling.xml)
 * for views that have an enabled and a disabled color.
 */
class ColorStateListHelper {

    private static final int[] emptyState = new int[]{};
    private static final int[] disabledState = new int[]{-android.R.attr.state_enabled};

    /**
     * Scales the color's alpha by the theme's disabledAlpha
     */
    public static int withDisabledAlpha(Context context, int color) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, typedValue, true);
        float disabledAlpha = typedValue.getFloat();
        // Example: an alpha of 255 with a theme disabledAlpha of 0.3 gives round(76.5) = 77.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * disabledAlpha));
    }

    public static ColorStateList buildStateList(int enabled, int disabled) {
        // The first matching state set wins, so the disabled entry must come before the empty set,
        // which matches every state.
        return new ColorStateList(new int[][]{ disabledState, emptyState }, new int[] {disabled, enabled});
    }
}
