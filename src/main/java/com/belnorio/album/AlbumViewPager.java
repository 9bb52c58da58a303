/*
 * ViewPager for photo browsing that swallows any exception thrown while deciding whether to
 * intercept a touch.
 */
package com.belnorio.album;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Album photo browse {@link ViewPager}.
 */
public class AlbumViewPager extends ViewPager {
    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
        }

        // Reached only when the superclass threw; false leaves the touch to the child view.
        return false;
    }

}
