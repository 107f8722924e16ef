// Stand-in for the MaterialIntroView library (in the modified form the app's Utils/I.java builds):
// written for this app from its callers, not the library's own code. A mask over the activity with
// a clear circle around the target, the info text and a 跳过 (skip) button; a touch closes it.
// Whether an intro was already seen is kept by the app itself (Utils/I.java stores its key on skip,
// its listeners on click), so this overlay keeps no record of its own.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;

public class MaterialIntroView extends FrameLayout {

    private int maskColor = 0x99000000;
    private boolean dotAnimation, performClick, dismissOnTouch;
    private View target;
    private final TextView info, skip;
    private MaterialIntroListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MaterialIntroView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
        info = new TextView(context);
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        int pad = (int) (24 * density);
        info.setPadding(pad, pad / 2, pad, pad / 2);
        addView(info, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        skip = new TextView(context);
        skip.setText("跳过");
        skip.setTextColor(Color.WHITE);
        skip.setPadding(pad, pad, pad, pad);
        addView(skip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    /** The target's bounds in this view's coordinates, or null without a target. */
    private RectF targetBounds() {
        if (target == null) return null;
        int[] mine = new int[2], its = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(its);
        float left = its[0] - mine[0], top = its[1] - mine[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    /** Focus.MINIMUM: the circle fits the target's shorter side, plus a margin. */
    private float radius(RectF r) {
        return Math.min(r.width(), r.height()) / 2 + 8 * density;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The text goes below a target in the upper half of the screen, above one in the lower half.
        RectF bounds = targetBounds();
        int h = info.getMeasuredHeight();
        int top = (b - t - h) / 2;
        if (bounds != null) {
            float rad = radius(bounds);
            top = bounds.centerY() < (b - t) / 2f ? (int) (bounds.centerY() + rad) : (int) (bounds.centerY() - rad) - h;
        }
        info.layout(0, top, r - l, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        RectF bounds = targetBounds();
        if (bounds != null) mask.addCircle(bounds.centerX(), bounds.centerY(), radius(bounds), Path.Direction.CW);
        paint.setColor(maskColor);
        canvas.drawPath(mask, paint);
        if (bounds != null && dotAnimation) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), 6 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        RectF bounds = targetBounds();
        boolean onTarget = bounds != null && Math.hypot(event.getX() - bounds.centerX(),
                event.getY() - bounds.centerY()) <= radius(bounds);
        if (onTarget && performClick) {
            remove();
            target.performClick();
        } else if (dismissOnTouch) {
            remove();
        } else {
            return true;
        }
        // The intro's id here is its info text (the app ignores the id).
        if (listener != null) listener.onUserClicked(String.valueOf(info.getText()));
        return true;
    }

    private void remove() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    /** Collects the settings; show() puts the intro over the activity, dismiss() takes it away. */
    public static class Builder {

        private final Activity activity;
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialIntroView(activity);
        }

        public void setMaskColor(int color) {
            view.maskColor = color;
        }

        /** The stand-in shows and hides at once. */
        public void enableFadeAnimation(boolean enable) {
        }

        /** Marks the target's centre with a dot. */
        public void enableDotAnimation(boolean enable) {
            view.dotAnimation = enable;
        }

        /** Focus.MINIMUM is the only kind. */
        public void setFocusType(Focus focus) {
        }

        public void setTarget(View target) {
            view.target = target;
        }

        public void setInfoText(String text) {
            view.info.setText(text);
        }

        /** The stand-in shows no icon beside the text. */
        public void enableIcon(boolean enable) {
        }

        /** A touch on the target also clicks it. */
        public void performClick(boolean performClick) {
            view.performClick = performClick;
        }

        /** A touch anywhere closes the intro. */
        public void dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
        }

        public void setOnSkipListener(View.OnClickListener listener) {
            view.skip.setOnClickListener(listener);
        }

        public void setListener(MaterialIntroListener listener) {
            view.listener = listener;
        }

        public void show() {
            if (view.getParent() == null && !activity.isFinishing()) {
                ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        public void dismiss() {
            view.remove();
        }
    }
}
