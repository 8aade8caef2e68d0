package com.pribetix.emergency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可控制是否响应滑动的 ViewPager
 */
public class CustomScrollViewPager extends ViewPager {
    /**
     * Starts false, so paging by swipe is off until setScrollable(true) is called.
     */
    private boolean scrollable;

    public CustomScrollViewPager(Context context) {
        super(context);
        this.scrollable = false;
    }

    public CustomScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollable = false;
    }

    /**
     * When false, the pager neither steals touches from children nor swipes itself; when true, it
     * handles them as a ViewPager does.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override

    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }
}
