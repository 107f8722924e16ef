/*
 * Lets an emoji resource be placed in text as a span. The drawable is loaded from the resource on
 * its first request, sized to a square of the given pixels, and reused after that.
 */
package me.majiajie.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws an emoji's drawable, size × size pixels, in place of its characters.
 */
public class EmojiSpan extends DynamicDrawableSpan {

    private final Context mContext;
    private final int mRes;
    private final int mSize;
    private Drawable mDrawable;

    public EmojiSpan(Context context, int res, int size) {
        mContext = context;
        mRes = res;
        mSize = size;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            mDrawable = ContextCompat.getDrawable(mContext, mRes);
            mDrawable.setBounds(0, 0, mSize, mSize);
        }
        return mDrawable;
    }
}
