/* Stand-in for PagerBottomTabStrip (me.majiajie.pagerbottomtabstrip), not served by the registry: a
   bottom navigation bar. material().addItem(...).build() puts the tabs in a row, each an icon over its
   title, and returns the NavigationController that switches them. */
package me.majiajie.pagerbottomtabstrip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PageBottomTabLayout extends LinearLayout {

    public PageBottomTabLayout(Context context) {
        super(context);
    }

    public PageBottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageBottomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MaterialBuilder material() {
        return new MaterialBuilder();
    }

    public class MaterialBuilder {
        private final List<Item> mItems = new ArrayList<Item>();

        public MaterialBuilder addItem(int drawable, int checkedDrawable, String title, int checkedColor) {
            mItems.add(new Item(getContext(), drawable, checkedDrawable, title, checkedColor));
            return this;
        }

        public NavigationController build() {
            removeAllViews();
            setOrientation(HORIZONTAL);
            for (Item item : mItems) {
                addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            return new NavigationController(mItems);
        }
    }

    // One tab: icon over title, with a red number badge or dot at the icon's upper right.
    static class Item extends FrameLayout {
        private static final int UNCHECKED_COLOR = 0xFF757575;
        private final int mDrawable;
        private final int mCheckedDrawable;
        private final int mCheckedColor;
        private final ImageView mIcon;
        private final TextView mTitle;
        private final TextView mBadge;
        private final View mDot;

        Item(Context context, int drawable, int checkedDrawable, String title, int checkedColor) {
            super(context);
            mDrawable = drawable;
            mCheckedDrawable = checkedDrawable;
            mCheckedColor = checkedColor;

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            content.setPadding(0, dp(6), 0, dp(6));
            mIcon = new ImageView(context);
            content.addView(mIcon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            content.addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mBadge = new TextView(context);
            mBadge.setTextColor(Color.WHITE);
            mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            mBadge.setGravity(Gravity.CENTER);
            mBadge.setMinWidth(dp(16));
            mBadge.setPadding(dp(4), 0, dp(4), 0);
            mBadge.setBackground(red(GradientDrawable.RECTANGLE));
            mBadge.setVisibility(GONE);
            LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeParams.leftMargin = dp(18);
            badgeParams.topMargin = dp(2);
            addView(mBadge, badgeParams);

            mDot = new View(context);
            mDot.setBackground(red(GradientDrawable.OVAL));
            mDot.setVisibility(GONE);
            LayoutParams dotParams = new LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            dotParams.leftMargin = dp(14);
            dotParams.topMargin = dp(4);
            addView(mDot, dotParams);

            setClickable(true);
            setChecked(false);
        }

        void setChecked(boolean checked) {
            mIcon.setImageResource(checked ? mCheckedDrawable : mDrawable);
            mTitle.setTextColor(checked ? mCheckedColor : UNCHECKED_COLOR);
        }

        void setMessageNumber(int number) {
            mBadge.setText(number > 99 ? "99+" : String.valueOf(number));
            mBadge.setVisibility(number > 0 ? VISIBLE : GONE);
        }

        void setHasMessage(boolean hasMessage) {
            mDot.setVisibility(hasMessage ? VISIBLE : GONE);
        }

        private GradientDrawable red(int shape) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(shape);
            background.setColor(0xFFF44336);
            background.setCornerRadius(dp(8));
            return background;
        }

        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
