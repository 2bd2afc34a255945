/*
 * Paging is one flag checked on each touch, so setPagingEnabled takes effect from the next event
 * and can be flipped at any time.
 */
package com.taldetia.college.libs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so only the code moves between pages.
 */
public class SwipingViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public SwipingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, && skips super and returns false, so the pager ignores the drag
        // entirely.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
