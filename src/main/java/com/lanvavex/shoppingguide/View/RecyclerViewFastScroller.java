/*
 * Keeps a handle and a bubble in step with a RecyclerView in both directions. The scroll listener
 * maps the list's scroll fraction to a handle position, and touches map a y position to an adapter
 * position that the list jumps to. setViewsToUse must run first, since both paths return early
 * while the handle is null, and setRecyclerView attaches the listener. The height from
 * onSizeChanged is the scale both mappings share.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;

/**
 * 列表右侧的快速滚动条：滑块随列表位置移动；按住滑块拖动时列表跳到相应位置，旁边的气泡显示
 * 适配器（BubbleTextGetter）给出的该位置的字母。
 */
public class RecyclerViewFastScroller extends LinearLayout {
    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    private int height;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // While the user drags the handle, scrolls caused by that drag are ignored, so the
            // handle follows only the finger.
            if (handle == null || handle.isSelected()) return;
            int offset = rv.computeVerticalScrollOffset();
            int extent = rv.computeVerticalScrollExtent();
            int range = rv.computeVerticalScrollRange();
            // Fraction of the scrollable distance times height: range 5000, extent 1000 and offset
            // 2000 give height/2. A list that cannot scroll puts the handle at the top.
            setPosition(range > extent ? height * (float) offset / (range - extent) : 0);
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setViewsToUse() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_fast_scroller, this, true);
        bubble = (TextView) findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
        bubble.setVisibility(INVISIBLE);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's column takes touches; the rest passes to the list.
                if (event.getX() < handle.getLeft() - handle.getWidth() * 2) return false;
                // A down accepted here keeps the rest of the gesture coming to this view; a down
                // refused above gets none of it.
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
            // ACTION_DOWN falls through here, so the first touch already moves the handle and the
            // list.
            case MotionEvent.ACTION_MOVE:
                setPosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) return;
        // Proportional index clamped to the item range: height 1000, 50 items and y 500 give 25.
        int position = Math.max(0, Math.min(count - 1, (int) (y / height * count)));
        // LinearLayoutManager can put the item at the very top; other layout managers only scroll
        // it into view.
        if (recyclerView.getLayoutManager() instanceof android.support.v7.widget.LinearLayoutManager) {
            ((android.support.v7.widget.LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (adapter instanceof BubbleTextGetter) {
            bubble.setText(((BubbleTextGetter) adapter).getTextToShowInBubble(position));
        }
    }

    private void setPosition(float y) {
        float proportion = height == 0 ? 0 : Math.max(0, Math.min(1, y / height));
        // Travel is the height minus the handle's own height, so at proportion 1 the handle's
        // bottom meets the bottom edge. The bubble is held at 0 if it is taller than the view.
        handle.setY((height - handle.getHeight()) * proportion);
        bubble.setY(Math.max(0, (height - bubble.getHeight()) * proportion));
    }

    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }
}
