/*
 * Makes a RelativeLayout's height follow its width constraint by measuring with the width spec in
 * both dimensions.
 */
package com.belsavik.mobilebenefits.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Always creates a square relative layout no matter the specs*/
public class SquareRelativeLayout extends RelativeLayout
{
    public SquareRelativeLayout(Context context) 
    {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }    

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // The height spec is ignored: with an exact width of 300px both dimensions measure as
        // exactly 300px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
