/*
 * Posts the runnable to the main looper's queue, so it runs later on the UI thread.
 */
package com.lanvavex.shoppingguide.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 切换到主线程
 */
public class ThreadUtils {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
