/*
 * Places children in rows by running the same wrapping walk twice. onMeasure sums row heights and
 * the widest row to size the view, and onLayout repeats the walk to place each child at the
 * padding plus its row offset. Both walks skip GONE children and wrap only a row that already
 * holds a child. lookMore decides whether wrapped rows are counted or hidden, and it and the
 * spacing are changed through setters that call requestLayout.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子控件从左到右排，一行放不下就换行，左右隔 horizontalSpace、上下隔 verticalSpace。
 * 收起时（lookMore 为 false）只显示第一行，展开（setLookMore(true)）后显示全部。
 */
public class FlowLayout extends ViewGroup {
    private int horizontalSpace, verticalSpace;
    private boolean lookMore;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpace(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
        requestLayout();
    }

    public void setLookMore(boolean lookMore) {
        this.lookMore = lookMore;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With no width limit, every child fits on one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) maxWidth = Integer.MAX_VALUE;
        int x = 0, y = 0, lineHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The x > 0 check keeps a child wider than the whole row on a row of its own instead
            // of wrapping forever. For example, with maxWidth 200, widths of 80 and a gap of 10,
            // children start at 0 and 90, and the third wraps because 180 + 80 = 260.
            if (x > 0 && x + w > maxWidth) {
                // When folded, measuring stops at the first wrap, so the height covers one row.
                if (!lookMore) break;
                y += lineHeight + verticalSpace;
                x = 0;
                lineHeight = 0;
            }
            // Right edge without the trailing gap, so width ends as the widest row.
            width = Math.max(width, x + w);
            x += w + horizontalSpace;
            lineHeight = Math.max(lineHeight, h);
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        boolean hidden = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                // Once set, hidden stays true for every later child.
                hidden |= !lookMore;
                y += lineHeight + verticalSpace;
                x = 0;
                lineHeight = 0;
            }
            if (hidden) {
                // Rows after the first are not shown while folded.
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + horizontalSpace;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
