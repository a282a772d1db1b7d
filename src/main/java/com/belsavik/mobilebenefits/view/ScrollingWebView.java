/*
 * Extends WebView with two optional callbacks: after each draw it reports the vertical scroll
 * range and the view height, so a caller can tell whether the content is taller than the view, and
 * on each over-scroll it passes on the arguments the framework supplied. Each listener slot holds
 * one listener, replaced by its setter; null means no callback.
 */
package com.belsavik.mobilebenefits.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/** A WebView that allows us to listen to various events */
public class ScrollingWebView extends WebView 
{
    private ContentScrollableListener contentScrollableListener;
    private OverScrollListener overScrollListener;
    
    public interface ContentScrollableListener 
    {
        public void onDrawIsContentScrollable(int scrollRange, int height);
    }

    public interface OverScrollListener 
    {
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public ScrollingWebView(Context context) 
    {
        super(context);
    }

    public ScrollingWebView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }    

    public ScrollingWebView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas){
      super.onDraw(canvas);

      // Runs on every draw, after the WebView has drawn its content.
      if(contentScrollableListener != null)
        contentScrollableListener.onDrawIsContentScrollable(computeVerticalScrollRange(), getHeight());
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) 
    {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    
        // Forwarded only when a listener is set; the arguments are passed unchanged.
        if(overScrollListener != null){
          overScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /** Sets a listener that gets called within the view's {@link #onDraw(Canvas)} */
    public void setOnDrawIsContentScrollableListener(ContentScrollableListener listener)
    {
      // Passing null stops the callbacks.
      this.contentScrollableListener = listener;
    }

    /** Sets a listener that gets called within the view's {@link #onOverScrolled(int, int, boolean, boolean)} */
    public void setOnOverScrolledListener(OverScrollListener listener)
    {
      this.overScrollListener = listener;
    }
}
