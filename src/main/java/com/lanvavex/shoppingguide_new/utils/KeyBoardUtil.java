/*
 * Shows or hides the soft keyboard through the InputMethodManager. Hiding needs a window token:
 * the EditText variants use the field's token, and the Activity variant uses the focused view's
 * token or, when nothing has focus, the decor view's.
 */
package com.lanvavex.shoppingguide_new.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtil {

    /**
     * 打开软键盘
     */
    public static void openKeybord(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard appears only when this field is the focused view of an attached window, so
        // it should have focus before this call.
        imm.showSoftInput(editText, 0);
    }

    /**
     * 关闭软键盘
     */
    public static void closeKeybord(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Closes the keyboard of the activity's focused view, or of its window when nothing has focus.
     */
    public static void closeKeybord(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
