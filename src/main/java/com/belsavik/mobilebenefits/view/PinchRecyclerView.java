/*
 * Lets a RecyclerView's drawn content be pinch-zoomed between 1x and 5x and panned while zoomed,
 * alongside normal list scrolling. The scale listener updates the shared scaleFactor, pinch focus
 * and pan limits; onTouchEvent feeds each event to the detector and, when no pinch is in progress,
 * moves translateX/translateY by the finger's movement within those limits; dispatchDraw then
 * translates and scales the canvas before the children draw. Only drawing is transformed.
 */
package com.belsavik.mobilebenefits.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class PinchRecyclerView extends RecyclerView 
{
    private static final int INVALID_POINTER_ID = -1;

    private ScaleGestureDetector scaleDetector;
    private float scaleFactor = 1.f;
    
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Pointer whose movement drives panning; set on ACTION_DOWN and handed to another finger on
     * ACTION_POINTER_UP.
     */
    private int activePointerId = INVALID_POINTER_ID;

    private float viewWidth, viewHeight;
    private float translateX, translateY;
    /**
     * Pan bounds set in onScale; all start at 0, so no pan is possible before the first pinch.
     */
    private float maxTranslateX, maxTranslateY, minTranslateX, minTranslateY;
    private float focusX, focusY;

    public PinchRecyclerView(@NonNull Context context)
    {
        super(context);
        initScaleDetector();
    }

    public PinchRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initScaleDetector();
    }

    public PinchRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initScaleDetector();
    }

    private void initScaleDetector() 
    {
        if (!isInEditMode()) 
        {
            scaleDetector = new ScaleGestureDetector(getContext(), new PinchScaleListener());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) 
    {
        canvas.save();

        // Zooming back out to 1x recenters the content here, since onTouchEvent never clears the
        // pan itself.
        if (scaleFactor == 1.f) 
        {
            translateX = 0.f;
            translateY = 0.f;
        }

        canvas.translate(translateX, translateY);
        // Scaling about the focus keeps the pinch point fixed on screen; with the translation
        // applied first, a content x lands at translateX + focusX + scaleFactor * (x - focusX).
        canvas.scale(scaleFactor, scaleFactor, focusX, focusY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) 
    {
        // A child may take the touch down, and the list the drag that follows: panning then
        // starts from this down, which onTouchEvent does not get.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) 
        {
            lastTouchX = motionEvent.getX();
            lastTouchY = motionEvent.getY();
            activePointerId = motionEvent.getPointerId(0);
        }
        try 
        {
            return super.onInterceptTouchEvent(motionEvent);
        } 
        catch (IllegalArgumentException ex) 
        {
            // pointer index can be out of range while scaling
            ex.printStackTrace();
        }
        // Returning false after the exception leaves the gesture with the children instead of
        // intercepting it.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) 
    {
        // RecyclerView handles the event first, so list scrolling and panning both respond to the
        // same drag.
        super.onTouchEvent(motionEvent);
        final int action = motionEvent.getAction();

        scaleDetector.onTouchEvent(motionEvent);

        switch (action & MotionEvent.ACTION_MASK) 
        {
            case MotionEvent.ACTION_DOWN: 
            { //start tracking for panning
                final float x = motionEvent.getX(), y = motionEvent.getY();
                lastTouchX = x;
                lastTouchY = y;
                activePointerId = motionEvent.getPointerId(0);
                
                break;
            }
            case MotionEvent.ACTION_MOVE: 
            { //panning
                final int pointerIndex = motionEvent.findPointerIndex(activePointerId);
                final float currentTouchX = motionEvent.getX(pointerIndex);
                final float currentTouchY = motionEvent.getY(pointerIndex);

                // Pinch movement is left to the scale detector, but the last position below is
                // still updated so panning resumes without a jump after the pinch.
                if (!scaleDetector.isInProgress()) 
                { 
                    final float dx = currentTouchX - lastTouchX;
                    final float dy = currentTouchY - lastTouchY;

                    translateX += dx;
                    translateY += dy;

                    // Clamping keeps the scaled content covering the view; the limits come from
                    // onScale.
                    if (translateX > maxTranslateX) 
                    {
                        translateX = maxTranslateX;
                    } 
                    else if (translateX < minTranslateX) 
                    {
                        translateX = minTranslateX;
                    }

                    if (translateY > maxTranslateY) 
                    {
                        translateY = maxTranslateY;
                    } 
                    else if (translateY < minTranslateY) 
                    {
                        translateY = minTranslateY;
                    }

                    invalidate();
                }

                lastTouchX = currentTouchX;
                lastTouchY = currentTouchY;
                break;
            }

            case MotionEvent.ACTION_UP: 
            {
                activePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_CANCEL: 
            {
                activePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: 
            {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = motionEvent.getPointerId(pointerIndex);
                if (pointerId == activePointerId) 
                {
                    // Any remaining finger works: if the lifted one was index 0 the next is 1,
                    // otherwise 0; the last touch is reset to it to avoid a jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = motionEvent.getX(newPointerIndex);
                    lastTouchY = motionEvent.getY(newPointerIndex);
                    activePointerId = motionEvent.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return true;
    }


    private class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
    { //for pinching
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) 
        {
            // The detector's factor is relative to the previous event, so it is multiplied in and
            // then clamped to [1, 5].
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(1.f, Math.min(scaleFactor, 5.0f));

            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            float focusFromRightX = viewWidth - focusX;
            float focusFromRightY = viewHeight - focusY;

            // min is -(s-1)*(W-focusX) and max is (s-1)*focusX, the pans that align the scaled
            // right and left edges with the view's edges. Example: W 1000, focusX 400, s 2 gives
            // focusFromRightX 600, min -600, max 400; the left edge, scaled to -400, moves to 0
            // with the max pan.
            minTranslateX = focusFromRightX - (focusFromRightX * scaleFactor);
            minTranslateY = focusFromRightY - (focusFromRightY * scaleFactor);

            maxTranslateX = minTranslateX - (viewWidth - (viewWidth * scaleFactor));
            maxTranslateY = minTranslateY - (viewHeight - (viewHeight * scaleFactor));
            
            invalidate();
    
            return true;
        }
    }
}
