/*
 * Decides for each touch event whether this list takes the gesture from its children. ACTION_DOWN
 * stores the start point, and each ACTION_MOVE compares the distance moved along and across the
 * layout manager's scroll axis before RecyclerView's own logic decides.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 嵌套在滚动容器或另一个列表里的 RecyclerView：只有沿自己滚动方向的拖动占优时才截获触摸，
 * 斜向或另一方向的拖动留给外层。
 */
public class BetterRecyclerView extends RecyclerView {
    private final int touchSlop;
    private float downX, downY;

    public BetterRecyclerView(Context context) {
        this(context, null);
    }

    public BetterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled to screen density, so finger jitter under this distance never counts as a drag
        // along the axis.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            // Passed on so RecyclerView records its own start state for the gesture.
            return super.onInterceptTouchEvent(e);
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE && getLayoutManager() != null) {
            float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
            // For a horizontal list, dx 30 and dy 40 returns false even past the slop, because the
            // drag leans across the axis.
            boolean horizontal = getLayoutManager().canScrollHorizontally();
            // A drag across this list's own direction belongs to the outer view.
            if (horizontal ? dx <= touchSlop || dx < dy : dy <= touchSlop || dy < dx) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(e);
    }
}
