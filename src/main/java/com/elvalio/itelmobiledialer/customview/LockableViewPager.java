/*
 * While swipeLocked is set, both touch methods return false without calling super, so a drag never
 * starts. setCurrentItem still changes the page.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off, so only code (the tabs) changes its page.
 */
public class LockableViewPager extends ViewPager {
    private boolean swipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting sends touches on to the page's children, so taps inside the page still
        // work while locked.
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }
}
