// Stand-in for the ColorDialog library: written for this app from its callers, not the library's
// own code. A message with one button; the type colours the head (0 info, 1 help, 2 wrong,
// 3 success, 4 warning).
package cn.refactor.lib.colordialog;

import android.content.Context;
import android.view.View;

public class PromptDialog extends BaseColorDialog {

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private static final int[] TYPE_COLORS = {0xFF2196F3, 0xFF9C27B0, 0xFFF44336, 0xFF4CAF50, 0xFFFF9800};

    public PromptDialog(Context context) {
        super(context);
    }

    public void setDialogType(int type) {
        head.setBackgroundColor(TYPE_COLORS[Math.max(0, Math.min(type, TYPE_COLORS.length - 1))]);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setPositiveListener(String text, final OnPositiveListener listener) {
        addButton(text, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(PromptDialog.this);
            }
        });
    }
}
