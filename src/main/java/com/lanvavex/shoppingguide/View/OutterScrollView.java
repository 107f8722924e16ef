/*
 * Filters ScrollView's interception by the gesture's direction. ACTION_DOWN records the start
 * point and is passed on so ScrollView tracks the gesture, and each ACTION_MOVE is refused unless
 * the vertical travel beats both the slop and the horizontal travel.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 外层的竖向 ScrollView：只截获以竖向为主的拖动，横向拖动留给里面的横向列表、ViewPager。
 */
public class OutterScrollView extends ScrollView {
    private final int touchSlop;
    private float downX, downY;

    public OutterScrollView(Context context) {
        this(context, null);
    }

    public OutterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = Math.abs(ev.getY() - downY);
            // For example, dx 20 and dy 10 returns false, leaving that move to the child under the
            // finger.
            if (dy <= touchSlop || dy < Math.abs(ev.getX() - downX)) return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
