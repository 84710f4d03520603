/*
 * Extends ViewPager so paging can be blocked in one direction while the other stays allowed. Both
 * touch entry points apply the same rule. With both directions enabled they defer wholly to
 * ViewPager. Otherwise detectSwipe compares the current x position with the one recorded at
 * touch-down, and a move in the disabled direction is consumed before ViewPager sees it.
 */
package com.misalia.enterprise.merck.virtuallab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private static final String TAG = "CustomViewPager";

    /**
     * Set on ACTION_DOWN and read on later moves; both touch handlers share it through
     * detectSwipe.
     */
    private float initialXValue;
    private boolean isPagingLeftEnabled = true;
    private boolean isPagingRightEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isPagingLeftEnabled && isPagingRightEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // events swiping in a disabled direction are consumed without paging
        if ((isPagingLeftEnabled && !isPagingRightEnabled && detectSwipe(event) < 0)
                || (!isPagingLeftEnabled && isPagingRightEnabled && detectSwipe(event) > 0)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Sets both directions together; the setters below change one flag each.
     */
    public void setPagingEnabled(boolean b) {
        isPagingLeftEnabled = b;
        isPagingRightEnabled = b;
    }

    public void setPagingLeftEnabled(boolean b) {
        isPagingLeftEnabled = b;
    }

    public void setPagingRightEnabled(boolean b) {
        isPagingRightEnabled = b;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isPagingLeftEnabled && isPagingRightEnabled) {
            return super.onTouchEvent(event);
        }

        // events swiping in a disabled direction are consumed without paging
        if ((isPagingLeftEnabled && !isPagingRightEnabled && detectSwipe(event) < 0)
                || (!isPagingLeftEnabled && isPagingRightEnabled && detectSwipe(event) > 0)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns -1 when the finger is left of where it went down, 1 when it is right of it, and 0 on
     * touch-down, with no horizontal movement, or for any other action. For example, a touch-down
     * at x=300 and a move to x=250 give diffX = -50, so the result is -1.
     */
    private int detectSwipe(MotionEvent event) {
        float currentXValue;
        int result = 0;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                currentXValue = event.getX();
                float diffX = currentXValue - initialXValue;

                if (Math.abs(diffX) > 0) {
                    // swipe right
                    if (diffX < 0) {
                        Log.d(TAG, "swipe right detected.");
                        result = -1;
                    // swipe left
                    } else {
                        Log.d(TAG, "swipe left detected.");
                        result = 1;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "detectSwipe() failed.");
                Log.w(TAG, "Exception thrown.");
                Log.w(TAG, "message = " + e.getMessage());
            }
        }
        return result;
    }
}
