/*
 * Shows one reusable PopupWindow, either as a drop-down under an anchor view or pinned to the
 * bottom of the screen, and dims the host activity while it is open. initPopWindow inflates a
 * fresh layout into the shared window on each call and returns it so the caller can find and wire
 * its child views. dismissPop closes the window. The dismiss listener restores full brightness, so
 * every dimming made on show is undone when the window closes.
 */
package com.lanvavex.shoppingguide.Customer.main;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lanvavex.shoppingguide.R;

public class PopupWindowManager {

    /**
     * Created on the first initPopWindow call and reused afterwards; it stays null until then, and
     * dismissPop simply returns in that case.
     */
    private PopupWindow mPopupWindow;

    public void dismissPop() {
        if (mPopupWindow == null || !mPopupWindow.isShowing()) {
            return;
        } else {
            mPopupWindow.dismiss();
        }
    }

    /**
     * The anchor's context must be an Activity, because it is cast for both dimming calls,
     * including the one in the dismiss listener.
     */
    public View initPopWindow(final View view, int viewLayout, boolean isShowBottom) {
        final View popuview = View.inflate(view.getContext(), viewLayout, null);
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(popuview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            mPopupWindow.setContentView(popuview);
        }
        //设置背景和外部是否可触摸
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);

        // Width and animation are set for each call, since the window is reused.
        if (!isShowBottom) {
            mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setAnimationStyle(-1);
            mPopupWindow.showAsDropDown(view);
        } else {
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(R.style.AnimBottom);
            //显示在底部位置
            mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
        //设置背景亮度
        backgroundAlpha((Activity) view.getContext(), 0.5f);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //设置背景亮度
                backgroundAlpha((Activity) view.getContext(), 1f);
            }
        });
        return popuview;
    }


    /**
     * Changes the alpha of the whole activity window: 0.5 while the popup shows and 1 once it is
     * dismissed. FLAG_DIM_BEHIND is added again on every call.
     */
    private void backgroundAlpha(Activity context, float bgAlpha) {
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }
}
