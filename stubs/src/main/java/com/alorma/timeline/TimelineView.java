// Stand-in for the TimelineView library: written for this app from its callers, not the library's
// own code. The marker of one timeline row: a vertical line through a dot. Types as the app uses
// them: 0 first row (line below the dot), 1 start of a group, 2 row inside a group (smaller dot),
// 3 last row (line above the dot).
package com.alorma.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    private int type = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setTimelineType(int type) {
        this.type = type;
        invalidate();
    }

    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, y = getHeight() / 2f;
        float dot = Math.min(x, 6 * getResources().getDisplayMetrics().density);
        canvas.drawLine(x, type == 0 ? y : 0, x, type == 3 ? y : getHeight(), paint);
        canvas.drawCircle(x, y, type == 2 ? dot / 2 : dot, paint);
    }
}
