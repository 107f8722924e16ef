/*
 * On each scroll, compares the window y of the content's TabLayout with that of fixedTabs, and
 * shows fixedTop once the content tabs reach or pass it. Nothing happens until setView supplies
 * the fixed bar, and the content TabLayout is looked up once and then cached.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带吸顶标签栏的竖向 ScrollView。setView 给出滚动区外、固定在顶部的一栏 fixedTop（里面是
 * fixedTabs）：内容里的 TabLayout 滚到 fixedTabs 的位置或更高时显示 fixedTop，滚回来时隐藏。
 */
public class VerticalScrollView extends OutterScrollView {
    private View fixedTop;
    private TabLayout fixedTabs;
    private TabLayout innerTabs;

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View fixedTop, TabLayout fixedTabs) {
        this.fixedTop = fixedTop;
        this.fixedTabs = fixedTabs;
        // INVISIBLE rather than GONE keeps fixedTabs laid out, so its window position stays valid
        // for the comparison.
        fixedTop.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (fixedTop == null) return;
        if (innerTabs == null) innerTabs = findTabs(this);
        if (innerTabs == null) return;
        int[] inner = new int[2], fixed = new int[2];
        innerTabs.getLocationInWindow(inner);
        fixedTabs.getLocationInWindow(fixed);
        // For example, with fixedTabs at y 200, content tabs at 350 keep the bar hidden, and at
        // 200 or less they show it.
        fixedTop.setVisibility(inner[1] <= fixed[1] ? View.VISIBLE : View.INVISIBLE);
    }

    private TabLayout findTabs(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Searches depth-first in child order; fixedTabs is skipped in case it sits inside
            // this tree.
            if (child instanceof TabLayout && child != fixedTabs) return (TabLayout) child;
            if (child instanceof ViewGroup) {
                TabLayout found = findTabs((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
