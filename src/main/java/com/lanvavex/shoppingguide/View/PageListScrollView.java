/*
 * Reports on every scroll change, not only on arrival at the bottom, so the listener gets repeated
 * true values while the view stays at the end and must tolerate them.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 包着分页列表的 ScrollView：每次滚动都告诉监听者是否已滚到底，监听者据此加载下一页。
 */
public class PageListScrollView extends OutterScrollView {
    private OnScrollToBottomListener listener;

    public PageListScrollView(Context context) {
        super(context);
    }

    public PageListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && getChildCount() > 0) {
            // Counts as bottom when the scrolled top plus the visible height reaches the content
            // height: a 2000 child in an 800 view at t 1200 gives true.
            listener.onScrollBottomListener(t + getHeight() >= getChildAt(0).getMeasuredHeight());
        }
    }

    public interface OnScrollToBottomListener {
        void onScrollBottomListener(boolean isBottom);
    }
}
