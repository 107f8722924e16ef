// Stand-in for the AndroidTagView library: written for this app from its callers, not the
// library's own code. One tag: its text in a rounded border.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);
    }

    private final GradientDrawable border = new GradientDrawable();
    private String tagText = "";

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        border.setCornerRadius(12 * density);
        setBackground(border);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
        setSingleLine(true);
        setTagBorderColor(Color.GRAY);
        setTagTextColor(Color.DKGRAY);
    }

    /** The full text, shown cut to maxLength characters. */
    void setTagText(String text, int maxLength) {
        tagText = text;
        setText(text.length() > maxLength ? text.substring(0, maxLength) + "..." : text);
    }

    String getTagText() {
        return tagText;
    }

    public void setTagBorderColor(int color) {
        border.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), color);
    }

    public void setTagTextColor(int color) {
        setTextColor(color);
    }
}
