/*
 * Shows one adapter group of labels at a time. setGroup replaces the children and clears the
 * placement, and onLayout then draws a shuffled cell order and random offsets for the new children
 * and reuses them on later layouts. The two gesture detectors turn a fling or a finished pinch
 * into the adapter's next group, and onTouchEvent feeds every event to both. Nothing is shown or
 * switched until an adapter is set.
 */
package com.lanvavex.shoppingguide.View.label;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 标签星图：一次显示适配器的一组标签，散落在 setRegularity 划出的格子里（每格至多一个，格子随机）。
 * 滑动换到 getNextGroupOnPan 给出的组，双指缩放换到 getNextGroupOnZoom 给出的组。
 */
public class StellarMap extends FrameLayout {
    private Adapter adapter;
    private int group;
    private int xRegularity = 1, yRegularity = 1;
    private int innerLeft, innerTop, innerRight, innerBottom;
    private final Random random = new Random();
    /** Cells and offsets of the shown labels, drawn anew for each group; null means not drawn yet. */
    private List<Integer> cells;
    private float[] offsets;
    private final GestureDetector panDetector;
    private final ScaleGestureDetector zoomDetector;

    public StellarMap(Context context) {
        this(context, null);
    }

    public StellarMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings during a pinch are ignored, so one gesture does not switch groups twice.
                if (adapter == null || zoomDetector.isInProgress()) return false;
                // Direction of the swipe in degrees, 0 = right, 90 = up.
                float degree = (float) Math.toDegrees(Math.atan2(-velocityY, velocityX));
                // An upward fling (negative velocityY) gives 90 and a leftward one 180; group
                // numbers out of range are dropped by setGroup.
                setGroup(adapter.getNextGroupOnPan(group, degree), true);
                return true;
            }
        });
        zoomDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float scale;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scale = 1;
                return adapter != null;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Product of all step factors since onScaleBegin, so scale > 1 means the fingers
                // ended farther apart than they started.
                scale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Reached only after onScaleBegin returned true, which required an adapter.
                setGroup(adapter.getNextGroupOnZoom(group, scale > 1), true);
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * 显示第 group 组，animate 时新标签淡入放大。
     */
    public void setGroup(int group, boolean animate) {
        // Out-of-range group numbers leave the current labels in place.
        if (adapter == null || group < 0 || group >= adapter.getGroupCount()) return;
        this.group = group;
        // Forces onLayout to draw new cells and offsets for the new labels.
        cells = null;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(group); i++) {
            // No view is reused; the adapter gets null as convertView every time.
            View view = adapter.getView(group, i, null);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (animate) {
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(new AlphaAnimation(0, 1));
                // Grows from 30% to full size around the label's center while fading in, over 500
                // ms.
                set.addAnimation(new ScaleAnimation(0.3f, 1, 0.3f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
                set.setDuration(500);
                view.startAnimation(set);
            }
        }
    }

    public void setInnerPadding(int left, int top, int right, int bottom) {
        innerLeft = left;
        innerTop = top;
        innerRight = right;
        innerBottom = bottom;
        requestLayout();
    }

    /**
     * 把显示区分成 x 列 y 行的格子，每个标签随机落在一个空格子里。
     */
    public void setRegularity(int xRegularity, int yRegularity) {
        // At least one cell per axis keeps the cell-size divisions in onLayout from dividing by
        // zero.
        this.xRegularity = Math.max(1, xRegularity);
        this.yRegularity = Math.max(1, yRegularity);
        cells = null;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int areaLeft = getPaddingLeft() + innerLeft, areaTop = getPaddingTop() + innerTop;
        int areaWidth = right - left - areaLeft - getPaddingRight() - innerRight;
        int areaHeight = bottom - top - areaTop - getPaddingBottom() - innerBottom;
        int cellWidth = areaWidth / xRegularity, cellHeight = areaHeight / yRegularity;
        // Also redrawn when there are more labels than offsets, so an old array is never read past
        // its end.
        if (cells == null || offsets.length < getChildCount() * 2) {
            cells = new ArrayList<>();
            for (int i = 0; i < xRegularity * yRegularity; i++) cells.add(i);
            Collections.shuffle(cells, random);
            offsets = new float[getChildCount() * 2];
            for (int i = 0; i < offsets.length; i++) offsets[i] = random.nextFloat();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // When there are more labels than cells, label i reuses cell i mod the cell count.
            int cell = cells.get(i % cells.size());
            // A random point in the cell, kept so the whole label stays inside the area.
            int x = areaLeft + (cell % xRegularity) * cellWidth + (int) (offsets[i * 2] * cellWidth);
            int y = areaTop + (cell / xRegularity) * cellHeight + (int) (offsets[i * 2 + 1] * cellHeight);
            // With cellWidth 100 and 3 columns, cell 4 is column 1, row 1. Offset 0.5 gives
            // areaLeft + 150, and a 40-wide label then starts at + 130, clamped into [areaLeft,
            // areaLeft + areaWidth - 40].
            x = Math.max(areaLeft, Math.min(x - w / 2, areaLeft + areaWidth - w));
            y = Math.max(areaTop, Math.min(y - h / 2, areaTop + areaHeight - h));
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        zoomDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        // Always claims the event, so the detectors receive the whole gesture after ACTION_DOWN.
        return true;
    }

    public interface Adapter {
        int getGroupCount();

        int getCount(int group);

        View getView(int group, int position, View convertView);

        int getNextGroupOnPan(int group, float degree);

        int getNextGroupOnZoom(int group, boolean isZoomIn);
    }
}
