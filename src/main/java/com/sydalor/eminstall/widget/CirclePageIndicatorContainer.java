/*
 * Frame layout that inflates the page_indicator layout into itself and exposes the first child as
 * a CirclePageIndicator. It disables that indicator and intercepts every touch event, so child
 * views do not receive touches.
 */
package com.sydalor.eminstall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.sydalor.eminstall.R;
import com.viewpagerindicator.CirclePageIndicator;

public class CirclePageIndicatorContainer extends FrameLayout {

    public final CirclePageIndicator indicator;

    public CirclePageIndicatorContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicatorContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.page_indicator, this);

        // The cast expects the inflated layout's first child to be the indicator. The null check
        // covers a layout that adds no children.
        indicator = (CirclePageIndicator) getChildAt(0);
        if (indicator != null) {
            // Purposely make CirclePageIndicator not interact to touches
            indicator.setEnabled(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The superclass is still called, but its answer is ignored.
        super.onInterceptTouchEvent(ev);
        // Purposely make all touches intercepted
        return true;
    }
}
