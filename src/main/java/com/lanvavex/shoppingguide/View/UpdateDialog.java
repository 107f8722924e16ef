/*
 * Builds its content once in the constructor and exposes chainable setters that write to the
 * inflated views. Clicking a button runs only the given listener, so the caller must dismiss the
 * dialog itself.
 */
package com.lanvavex.shoppingguide.View;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;

/**
 * 发现新版本对话框：显示更新日志，“以后再说”和“立即更新”两个按钮由调用者处理（强制更新时
 * “以后再说”退出应用）。返回键和点外面都关不掉它。
 */
public class UpdateDialog extends AppCompatDialog {
    private final TextView message;

    public UpdateDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView.
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_update_dialog);
        setCancelable(false);
        message = (TextView) findViewById(R.id.update_message);
    }

    public UpdateDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public UpdateDialog setOnNegativeListener(View.OnClickListener listener) {
        // Replaces any earlier listener on that button.
        findViewById(R.id.update_negative).setOnClickListener(listener);
        return this;
    }

    public UpdateDialog setOnPositiveListener(View.OnClickListener listener) {
        findViewById(R.id.update_positive).setOnClickListener(listener);
        return this;
    }
}
