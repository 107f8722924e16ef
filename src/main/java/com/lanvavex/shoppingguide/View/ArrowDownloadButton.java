/*
 * Draws a circular download control in three states that onDraw chooses between. It shows a down
 * arrow until startAnimating is called, then a clockwise progress arc with a percentage, then a
 * coloured ring with a check mark once progress reaches 100. startAnimating and setProgress only
 * change state and invalidate, and the paints, oval and path are reused on every draw.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lanvavex.shoppingguide.R;

/**
 * 下载按钮：圆圈里一个向下的箭头；startAnimating 后箭头变成进度环，setProgress(0..100) 画出
 * 下载进度，到 100 时显示对勾。
 */
public class ArrowDownloadButton extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();
    /**
     * Once set, this stays true; nothing here returns the view to the arrow state.
     */
    private boolean animating;
    private float progress;

    public ArrowDownloadButton(Context context) {
        this(context, null);
    }

    public ArrowDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3 * density);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.grey_300));
        // Copies the ring's stroke style, width and cap so the arc and arrow match it, and only
        // the colour differs.
        progressPaint.set(circlePaint);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        textPaint.setColor(progressPaint.getColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void startAnimating() {
        animating = true;
        // Resetting to 0 makes the arc start empty on each restart.
        progress = 0;
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamped to 0..100, so 120 becomes 100. Calling this before startAnimating stores the
        // value, but the arrow still shows.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the stroke inside the view. A 120 px square with a 9
        // px stroke gives cx 60 and r 51.
        float r = Math.min(cx, cy) - circlePaint.getStrokeWidth();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, circlePaint);
        path.reset();
        if (!animating) {
            // Arrow pointing down.
            path.moveTo(cx, cy - r / 2);
            path.lineTo(cx, cy + r / 2);
            path.moveTo(cx - r / 3, cy + r / 6);
            path.lineTo(cx, cy + r / 2);
            path.lineTo(cx + r / 3, cy + r / 6);
            canvas.drawPath(path, progressPaint);
        } else if (progress < 100) {
            // The arc starts at -90°, the top, and sweeps 3.6° per percent, so 25 draws a quarter
            // circle clockwise.
            canvas.drawArc(oval, -90, progress * 3.6f, false, progressPaint);
            // Subtracting half of ascent+descent (ascent is negative) centres the text vertically
            // on cy.
            canvas.drawText((int) progress + "%", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        } else {
            // Check mark once the download is complete.
            canvas.drawCircle(cx, cy, r, progressPaint);
            // The check runs from the left at mid-height down to just left of centre, then up to
            // the right, all scaled by r.
            path.moveTo(cx - r / 2, cy);
            path.lineTo(cx - r / 8, cy + r / 3);
            path.lineTo(cx + r / 2, cy - r / 3);
            canvas.drawPath(path, progressPaint);
        }
    }
}
