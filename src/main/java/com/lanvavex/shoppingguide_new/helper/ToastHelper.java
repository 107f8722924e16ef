/*
 * Keeps one shared Toast so repeated messages do not stack. The single instance is created at
 * class load and used by both show overloads; the resource-id overload resolves its string and
 * delegates.
 */
package com.lanvavex.shoppingguide_new.helper;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastHelper {

    private static ToastHelper ourInstance = new ToastHelper();

    private Toast mToast;
    private String mMessage;

    private ToastHelper() {
    }

    public static ToastHelper getInstance() {
        return ourInstance;
    }

    public void show(Context context, String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else if (!TextUtils.equals(msg, mMessage)) {
            mToast.cancel();
            mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }
        mMessage = msg;
        mToast.show();
    }

    public void show(Context context, @StringRes int stringId) {
        show(context, context.getResources().getString(stringId));
    }
}
