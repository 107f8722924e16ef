/*
 * An ImageView that the user drags up and down with one finger and resizes with a two-finger
 * pinch. Each touch event goes first to a ScaleGestureDetector, whose listener multiplies scaleX
 * and scaleY by each step's factor. A one-finger drag is allowed from ACTION_DOWN until a second
 * pointer lands or any pointer lifts, and it shifts the view's top and bottom by the raw Y change
 * since the last handled event.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
    /**
     * Once cleared by a second finger, dragging stays off until the next ACTION_DOWN, so the view
     * never jumps after a pinch.
     */
    private boolean isMovable;
    private GestureImageView instView;
    /**
     * Raw screen Y is used because layout() moves the view, which would shift view-relative
     * coordinates.
     */
    private int startY;
    private ScaleGestureDetector mScaleDetector;

    public GestureImageView(Context context) {
        this(context, null, 0);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        instView = this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        mScaleDetector.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isMovable = true;
                startY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isMovable = false;
                break;
            case MotionEvent.ACTION_UP:
                isMovable = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                isMovable = false;
                break;
            case MotionEvent.ACTION_MOVE:
                //当没有其他操作，并且是移动事件时
                if (!mScaleDetector.isInProgress() && isMovable) {
                    //获取移动时的Y坐标
                    int curY = (int) ev.getRawY();
                    // Example: startY 300 and curY 320 give defY 20, so top 100 and bottom 400
                    // become 120 and 420.
                    int defY = curY - startY;
                    int defTop = instView.getTop();
                    int defBottom = instView.getBottom();
                    //重新设置view的坐标，实现view的上下拖动
                    instView.layout(instView.getLeft(),
                            defTop + defY,
                            instView.getRight(),
                            defBottom + defY
                    );
                    //记录最后的坐标
                    startY = (int) ev.getRawY();
                }

                break;
        }
        //重绘
        invalidate();

        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Factors compound with no bounds, so steps of 1.1 and 1.1 from 1.0 give 1.21.
            setScaleX(getScaleX() *  scaleGestureDetector.getScaleFactor());
            setScaleY(getScaleY() *  scaleGestureDetector.getScaleFactor());
            invalidate();
            return true;

        }
    }

}
