/*
 * Lets a swipe-to-refresh layout judge a pull from a view set later, instead of from its own
 * child.
 */
package com.elrolix.igshoutoutapp.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwipeRefreshLayout whose list is not its direct child. setView names that list, and a pull
 * starts a refresh only while the list is scrolled to its top.
 */
public class CustomSwipeRefreshActivity extends SwipeRefreshLayout {

    private View mView;

    public CustomSwipeRefreshActivity(Context context) {
        super(context);
    }

    public CustomSwipeRefreshActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        mView = view;
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while the list can still scroll toward its top, and that
        // blocks the pull. With no view set, the layout's own check is used.
        if (mView != null) {
            return mView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
