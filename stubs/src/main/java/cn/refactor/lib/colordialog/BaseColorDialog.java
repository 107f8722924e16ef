// Stand-in for the ColorDialog library: written for this app from its callers, not the library's
// own code. What both dialogs share: a coloured head with the title, a body, a row of buttons.
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class BaseColorDialog extends Dialog {

    protected final LinearLayout head, body, buttons;
    protected final TextView title, content;
    protected final int pad;

    BaseColorDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pad, pad, pad, pad);
        head.setBackgroundColor(0xFF3F51B5);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(pad, pad, pad, pad);
        content = new TextView(context);
        content.setGravity(Gravity.CENTER);
        content.setTextColor(0xDE000000);
        body.addView(content);
        buttons = new LinearLayout(context);
        root.addView(head);
        root.addView(body);
        root.addView(buttons);
        setContentView(root);
    }

    public void setContentText(String text) {
        content.setText(text);
    }

    /** Adds a button that calls the action, at the start or at the end of the row. */
    protected void addButton(String text, boolean first, View.OnClickListener action) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFF3F51B5);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(action);
        buttons.addView(button, first ? 0 : buttons.getChildCount(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
