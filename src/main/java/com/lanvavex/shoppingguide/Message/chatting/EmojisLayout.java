/*
 * Arranges emoji buttons in a seven-column grid, with a delete button fixed to the rightmost
 * column of the bottom row. setEmojis rebuilds the children, one inflated button per emoji
 * followed by the delete button, and forwards clicks to the listener. onMeasure sizes the grid to
 * the device width and at least three rows of the tallest child. onLayout then places the children
 * using mRowHeight from the latest measure pass, and relies on the delete button being the last
 * child.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvavex.shoppingguide.R;

import java.util.List;

import me.majiajie.emoji.Emoji;

public class EmojisLayout extends ViewGroup {

    private final int COLUMN_COUNT = 7;
    /**
     * Given in dp; the constructor converts it to pixels in mMargin.
     */
    private final int MARGIN = 8;
    /**
     * Screen width, read once at construction and used as the wanted width instead of the parent's
     * spec.
     */
    private int mDeviceWidth;
    private float mMargin;
    /**
     * Height of the tallest child from the last onMeasure, read by onLayout.
     */
    private int mRowHeight;

    private OnEmojisClickListener mListener;

    /**
     * The other two constructors chain here, so the width and margin are set however the view is
     * created.
     */
    public EmojisLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        Point deviceDisplay = new Point();
        display.getSize(deviceDisplay);
        mDeviceWidth = deviceDisplay.x;
        // On a density of 2.0, for example, the 8 dp margin becomes 16 px.
        mMargin = MARGIN * context.getResources().getDisplayMetrics().density;
    }

    public void setOnEmojisClickListener(OnEmojisClickListener listener) {
        mListener = listener;
    }

    public EmojisLayout(Context context) {
        this(context, null);
    }

    public EmojisLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setEmojis(final List<Emoji> emojis) {
        removeAllViews();
        final int size = emojis.size();
        for (int i = 0; i < size; i++) {
            View btnView = LayoutInflater.from(getContext()).inflate(R.layout.chatting_panel_emoji_btn, null);
            ImageView btn = (ImageView) btnView.findViewById(R.id.image);
            btn.setImageResource(emojis.get(i).res);
            addView(btnView, i);
            // n captures the loop index, so each click hands back its own emoji from the list
            // passed in.
            final int n = i;
            btnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickEmoji(emojis.get(n));
                    }
                }
            });
        }
        // Added after the loop so it is always the last child, which onLayout finds by the index
        // count - 1.
        View btnView = LayoutInflater.from(getContext()).inflate(R.layout.chatting_panel_emoji_btn, null);
        ImageView btn = (ImageView) btnView.findViewById(R.id.image);
        btn.setImageResource(R.drawable.im_delete);
        addView(btnView);
        btnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickDeleteBtn();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int width = mDeviceWidth;

        int maxHeight = 0;
        int childState = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            childState = combineMeasuredStates(childState, child.getMeasuredState());
        }

        // Rows are the child count divided by 7, rounded up, with the delete button counted: 21
        // children give 3 rows and 22 give 4.
        int line = count / COLUMN_COUNT + (count % COLUMN_COUNT > 0 ? 1 : 0);
        // At least three rows, so 6 children still reserve the height of three rows.
        line = Math.max(3, line);
        int height = line * maxHeight;
        mRowHeight = maxHeight;

        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int line = count / COLUMN_COUNT + (count % COLUMN_COUNT > 0 ? 1 : 0);
        int columnWidth = getMeasuredWidth() / COLUMN_COUNT;
        // Cells are at least as tall as they are wide. On a 1080 px width, columns are 154 px, and
        // a 100 px tall button still gets a 154 px cell.
        int columnHeight = Math.max(mRowHeight, columnWidth);
        // Rows start two margins below the top, and each row step adds one margin plus the cell
        // height.
        int top_used = (int) (mMargin * 2);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // the delete button always sits in the last column of the bottom row
            if (i == count - 1) {
                int childLeft = columnWidth * 6;
                // The row is max(2, line - 1). With 6 children line is 1, so delete goes to row 2,
                // the third row; with 22 children it goes to row 3. This branch runs before the
                // visibility check, so the delete button is placed even when GONE.
                int childTop = top_used + (int) ((mMargin + columnHeight) * Math.max(2, line - 1));
                int childRight = childLeft + columnWidth;
                int childBottom = childTop + columnHeight;
                child.layout(childLeft, childTop, childRight, childBottom);
                continue;
            }

            if (child.getVisibility() == GONE) {
                continue;
            }
            // Child i sits in row i / 7 and column i % 7; index 9, for example, lands in row 1,
            // column 2.
            int column = i % COLUMN_COUNT;
            int childLeft = columnWidth * column;
            int childTop = top_used + (int) ((mMargin + columnHeight) * (i / COLUMN_COUNT));
            int childRight = childLeft + columnWidth;
            int childBottom = childTop + columnHeight;
            child.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    /**
     * Receives clicks from the buttons built by setEmojis; onClickEmoji gets the Emoji from the
     * list passed to setEmojis.
     */
    interface OnEmojisClickListener {
        void onClickEmoji(Emoji emoji);

        void onClickDeleteBtn();
    }
}
