/*
 * Draws a row of page dots for a ViewPager: a grey dot for every page and one larger dark dot that
 * slides along the row as the pager scrolls. setupWithViewPager reads the page count, registers
 * this view as the pager's page-change listener and takes the current item. The scroll callbacks
 * store the position and fractional offset and then invalidate. onDraw paints the grey row first,
 * so the dark dot sits on top.
 */
package com.lanvavex.shoppingguide.Message.chatting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    private Paint mPaint;

    private RectF mRectF;

    private int mPageCount;

    /**
     * Sizes and margin are in dp and are multiplied by screen density in the constructor; the
     * colours are ARGB values.
     */
    private final int SIZE_UNSELECTED = 8;
    private final int SIZE_SELECTED = 10;
    private final int MARGIN_UNSELECT = 16;
    private final int COLOR_UNSELECTED = 0xFFE0E0E0;
    private final int COLOR_SELECTED = 0xFF757575;

    /**
     * Pixel values; mMarginSelected stays 0 until setupWithViewPager derives it.
     */
    private float mSize;
    private float mMargin;
    private float mSizeSelected;
    private float mMarginSelected;

    private int mSelected;
    /**
     * How far the pager has moved from page mSelected toward the next page, from 0 up to 1, as
     * reported by onPageScrolled.
     */
    private float mPositionOffset;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // For example, at density 2 the dots are 16 px and 20 px wide and the unselected gap is 32
        // px.
        float density = context.getResources().getDisplayMetrics().density;
        mSize = SIZE_UNSELECTED * density;
        mSizeSelected = SIZE_SELECTED * density;

        mMargin = MARGIN_UNSELECT * density;
    }

    public void setupWithViewPager(ViewPager viewPager) {
        // Paint and rect are created once here and reused for every oval in onDraw.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRectF = new RectF();

        // Read once at setup, so the dot count follows the adapter as it was at this moment.
        mPageCount = viewPager.getAdapter().getCount();

        viewPager.addOnPageChangeListener(this);
        mSelected = viewPager.getCurrentItem();

        // margin between selected-size dots so that they span the same width as the unselected row
        mMarginSelected = mSize + mMargin - mSizeSelected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before setupWithViewPager mPageCount is 0, so this return also keeps the unassigned
        // paint from being used.
        if (mPageCount <= 0) {
            return;
        }
        drawUnselectedOval(canvas);
        drawSelectedOval(canvas);

    }

    private void drawUnselectedOval(Canvas canvas) {

        int rootWidth = getWidth();
        int rootHeight = getHeight();

        // Centers the row: the total width is n dots plus n-1 gaps, and half of the rest goes
        // before the first dot; width 300 px with 3 dots of 16 px and gaps of 32 px gives
        // (300-48-64)/2 = 94.
        float start = (rootWidth - mPageCount * mSize - (mPageCount - 1) * mMargin) / 2;
        float top = (rootHeight - mSize) / 2;
        float bottom = top + mSize;

        mPaint.setColor(COLOR_UNSELECTED);

        for (int i = 0; i < mPageCount; i++) {
            float left = start + i * (mSize + mMargin);
            float right = left + mSize;

            mRectF.set(left, top, right, bottom);
            canvas.drawOval(mRectF, mPaint);
        }
    }

    private void drawSelectedOval(Canvas canvas) {

        int rootWidth = getWidth();
        int rootHeight = getHeight();

        // With 16/32 px and 20/28 px both rows have a 48 px pitch, and this start is 2 px left of
        // the grey row's, half the size difference, so the dark dot is centered on a grey one.
        float start = (rootWidth - mPageCount * mSizeSelected - (mPageCount - 1) * mMarginSelected) / 2;
        float top = (rootHeight - mSizeSelected) / 2;
        float bottom = top + mSizeSelected;

        // The offset term slides the dot between neighbours: mSelected 1 with offset 0.5 puts it
        // 1.5 pitches from start, halfway between the second and third dots.
        float left = start + mSelected * (mSizeSelected + mMarginSelected) + (mSizeSelected + mMarginSelected) * mPositionOffset;
        float right = left + mSizeSelected;
        mPaint.setColor(COLOR_SELECTED);

        mRectF.set(left, top, right, bottom);
        canvas.drawOval(mRectF, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the first page being displayed, so together with the offset
        // the dark dot moves continuously.
        mSelected = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Moves the dot to the chosen page index and redraws.
        mSelected = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
