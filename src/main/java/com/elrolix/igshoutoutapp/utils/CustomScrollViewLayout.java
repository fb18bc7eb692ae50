package com.elrolix.igshoutoutapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off. While it is off, touches neither scroll it nor
 * are taken away from child views.
 */
public class CustomScrollViewLayout extends ScrollView {
    GestureDetector gDetector;

    public CustomScrollViewLayout(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    public void setGestureDetector(GestureDetector det){
       gDetector = det;
    }

    private boolean mScrollable = true;

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // if we can scroll pass the event to the superclass
            if (mScrollable) return super.onTouchEvent(ev);
            // only continue to handle the touch event if scrolling enabled
            return mScrollable; // mScrollable is always false at this point
        // After ACTION_DOWN returns false, this view gets no further events of that gesture. So
        // these other actions only reach the superclass while scrolling is on.
        default:
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        if (!mScrollable) return false;
        else return super.onInterceptTouchEvent(ev);
    }
}
