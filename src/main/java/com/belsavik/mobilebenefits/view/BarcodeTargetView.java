/*
 * Draws four L-shaped corner brackets that frame the view's padded area, as an aiming guide for a
 * barcode. The constructor fixes stroke width and arm length in dp and reads the line color from
 * styled attributes. onLayout rebuilds one Path holding all four brackets when the bounds change,
 * and onDraw strokes it. The color can be set directly or animated through targetColorProperty;
 * both go through setTargetColor.
 */
package com.belsavik.mobilebenefits.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.IntProperty;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.belsavik.mobilebenefits.AttrIds;
import com.belsavik.mobilebenefits.dbi.R;

/** Draws a target for a barcode: a corner bracket at each corner of the view */
public class BarcodeTargetView extends View 
{   
    /** {@link Property} for {@link #setTargetColor(int)}. */
    public static final Property<BarcodeTargetView, Integer> targetColorProperty = new IntProperty<BarcodeTargetView>("targetColor")
    {
        // Routes animator writes through setTargetColor, so an ObjectAnimator driving this
        // property triggers a redraw for each frame whose value changes.
        @Override
        public void setValue(BarcodeTargetView object, int value) {
            object.setTargetColor(value);
        }

        @Override
        public Integer get(BarcodeTargetView object) {
            return object.getTargetColor();
        }
    };

    /**
     * Built in onLayout in view-local coordinates; empty, and so drawing nothing, until the first
     * layout.
     */
    private final Path targetPath = new Path();
    private final Paint targetPaint;
    /**
     * Length in pixels of each bracket arm, fixed at 23dp; at density 3 this is 69px.
     */
    private final float cornerLength;

    public BarcodeTargetView(Context context)
    {
        this(context, null);
    }

    public BarcodeTargetView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BarcodeTargetView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    private BarcodeTargetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      
        this.cornerLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, displayMetrics); // line length from each corner
        final float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        this.targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetPaint.setStyle(Paint.Style.STROKE);
        targetPaint.setStrokeWidth(lineWidth);
        
        // Index 0 of the returned array is the first attribute in AttrIds.BarcodeTargetView; the
        // default color applies when neither the layout nor the style supplies one.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, AttrIds.BarcodeTargetView, defStyleAttr, defStyleRes);
        try
        {
            final int defaultTargetColor = ContextCompat.getColor(context, R.color.barcodescanner_targetdefault);
            final int targetColor =  styledAttributes.getColor(0, defaultTargetColor);
            setTargetColor(targetColor);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even if the color lookup throws.
            styledAttributes.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        canvas.drawPath(targetPath, targetPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) 
        {
            // Half the stroke width, truncated to whole pixels, keeps the outer half of each line
            // inside the view: a 6px stroke gives an inset of 3.
            int strokeInset = (int)(targetPaint.getStrokeWidth() / 2);

            float corner = cornerLength;
            float leftX = getPaddingLeft() + strokeInset;
            float rightX = ((right - left) - getPaddingRight()) - strokeInset;
            float topY = getPaddingTop() + strokeInset;
            float bottomY = ((bottom - top) - getPaddingBottom()) - strokeInset;

            // Cleared so a size change replaces the brackets instead of adding a second set.
            targetPath.reset();

            // upper left
            targetPath.moveTo(leftX, topY + corner);
            // Each bracket starts at the end of one arm: with leftX 3, topY 3 and corner 69 this
            // one runs from (3,72) up to (3,3), then right to (72,3).
            targetPath.rLineTo(0, -corner);
            targetPath.rLineTo(corner, 0);

            // upper right
            targetPath.moveTo(rightX - corner, topY);
            targetPath.rLineTo(corner, 0);
            targetPath.rLineTo(0, corner);

            // bottom right
            targetPath.moveTo(rightX - corner, bottomY);
            targetPath.rLineTo(corner, 0);
            targetPath.rLineTo(0, -corner);

            // bottom left
            targetPath.moveTo(leftX, bottomY - corner);
            targetPath.rLineTo(0, corner);
            targetPath.rLineTo(corner, 0);

        }
    }

    /** Gets color used to render target lines. */
    @ColorInt
    private int getTargetColor()
    {
        return targetPaint.getColor();
    }

    /** Sets color used to render target lines. */
    public void setTargetColor(@ColorInt int targetColor)
    {
        // Equal colors skip invalidate, so repeated sets of the same value cause no redraw.
        if (targetPaint.getColor() != targetColor){
          targetPaint.setColor(targetColor);
          invalidate();
        }
    }
}
