// Stand-in for the RadioRealButton library: written for this app from its callers, not the
// library's own code. A row of buttons (its children, e.g. TextViews from the layout): tapping one
// selects it and tells the listener its position; the selected one is drawn filled.
package co.ceryle.radiorealbutton.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RadioRealButtonGroup extends LinearLayout {

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }

    private static final int SELECTED = 0xFF3F51B5;

    private int position;
    private OnClickedButtonPosition listener;

    public RadioRealButtonGroup(Context context) {
        this(context, null);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPosition(indexOfChild(child));
                if (listener != null) listener.onClickedButtonPosition(position);
            }
        });
        show();
    }

    public void setPosition(int position) {
        this.position = position;
        show();
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition listener) {
        this.listener = listener;
    }

    private void show() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
            child.setBackgroundColor(i == position ? SELECTED : Color.TRANSPARENT);
            if (child instanceof TextView) ((TextView) child).setTextColor(i == position ? Color.WHITE : SELECTED);
        }
    }
}
