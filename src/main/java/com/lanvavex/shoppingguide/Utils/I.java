/*
 * Builds one-time feature introductions. Each constant below is a preference key in S's store, and
 * makeIntro returns a configured MaterialIntroView.Builder only while that key still reads "0".
 * Skipping the intro writes "1" under the key, so later calls for the same screen return null, and
 * the caller must check for null before showing.
 */
package com.lanvavex.shoppingguide.Utils;

import android.app.Activity;
import android.view.View;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.R;

public class I {

    /**
     * Each value is the exact preference name that makeIntro checks, so renaming one resets
     * whether its intro counts as seen.
     */
    public static final String ATTENDANCE = "ATTENDANCE";
    public static final String SEARCHBYQRCODE_PRODUCT_ROOT = "SEARCHBYQRCODE_PRODUCT_ROOT";
    public static final String SEARCHBYQRCODE_CUSTOMER_ROOT = "SEARCHBYQRCODE_CUSTOMER_ROOT";
    public static final String SEARCHBYINPUT_PRODUCT_ROOT = "SEARCHBYINPUT_PRODUCT_ROOT";
    public static final String SEARCHBYINPUT_CUSTOMER_ROOT = "SEARCHBYINPUT_CUSTOMER_ROOT";
    public static final String COMPANYNOTICE_STATE = "COMPANYNOTICE_STATE";
    public static final String COMPANYNOTICE_TYPE = "COMPANYNOTICE_TYPE";
    public static final String PRESALE_ROOT = "PRESALE_ROOT";
    public static final String EDB_ABOUT = "EDB_ABOUT";
    public static final String ARRANGE_SETLEVEL = "ARRANGE_SETLEVEL";
    public static final String ARRANGE_SELECTGUIDE = "ARRANGE_SELECTGUIDE";
    public static final String ARRANGE_CHANGEMONTH = "ARRANGE_CHANGEMONTH";
    public static final String ARRANGE_DETAIL = "ARRANGE_DETAIL";
    public static final String ANALYSIS = "ANALYSIS";

    // desc:活动介绍控件生成器
    // Param1: 页面引用
    // Param2: 目标View
    // Param3: 描述文字ID
    // Param4: 规则判定的hashcode
    // Param5: 执行动画标志
    // Param6: 模拟点击目标标志
    // return: MaterialIntroView实例
    public static MaterialIntroView.Builder makeIntro(final Activity activity, View target,
                                                     int descId, final String ROOT,
                                                     boolean isAnimated, boolean performClick) {
        MaterialIntroView.Builder builder = null;
        // An absent key falls back to "0", so an intro keeps appearing until it is skipped.
        if (S.get(activity, ROOT, "0").toString().equals("0")) {
            builder = new MaterialIntroView.Builder(activity);
            builder.setMaskColor(activity.getResources().getColor(R.color.transparent_black_sixty));
            builder.enableFadeAnimation(true);
            builder.enableDotAnimation(isAnimated);
            builder.setFocusType(Focus.MINIMUM);
            builder.setTarget(target);
            builder.setInfoText(activity.getResources().getString(descId));
            builder.enableIcon(true);
            builder.performClick(performClick);
            // performClick and dismissOnTouch are always set to opposite values, so a caller
            // chooses one behaviour or the other.
            builder.dismissOnTouch(!performClick);
            // The builder is copied to a final local so that the anonymous skip listener can
            // capture it.
            final MaterialIntroView.Builder builder1 = builder;
            builder.setOnSkipListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    S.put(activity, ROOT, "1");
                    builder1.dismiss();
                }
            });
        }
        return builder;
    }
}
