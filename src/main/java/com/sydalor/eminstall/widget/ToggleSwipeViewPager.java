/*
 * ViewPager whose swiping can be switched off. While setSwipeable(false) is in effect, both touch
 * hooks return false without passing the event to ViewPager, so paging by drag stops.
 */
package com.sydalor.eminstall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ToggleSwipeViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public ToggleSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuiting skips the superclass entirely when swiping is off.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }

    public void setSwipeable(boolean swipeable) {
        swipeEnabled = swipeable;
    }

}
