// Stand-in for the ColorDialog library (the app's fork, with left content and avatar): written for
// this app from its callers, not the library's own code. Head: avatar, title, left content;
// body: content image and text; buttons: negative then positive.
package cn.refactor.lib.colordialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ColorDialog extends BaseColorDialog {

    public interface OnPositiveListener {
        void onClick(ColorDialog dialog);
    }

    public interface OnNegativeListener {
        void onClick(ColorDialog dialog);
    }

    private final ImageView avatar, image;
    private final TextView left;

    public ColorDialog(Context context) {
        super(context);
        int size = pad * 3;
        avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setVisibility(View.GONE);
        head.addView(avatar, 0, new LinearLayout.LayoutParams(size, size));
        title.setPadding(pad, 0, pad, 0);
        left = new TextView(context);
        left.setTextColor(Color.WHITE);
        head.addView(left);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(View.GONE);
        body.addView(image, 0, new LinearLayout.LayoutParams(size * 3, size * 3));
    }

    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setLeftContent(String text) {
        left.setText(text);
    }

    public void setAvatarImage(String url) {
        avatar.setVisibility(View.VISIBLE);
        Glide.with(getContext()).load(url).into(avatar);
    }

    public void setContentImage(int resId) {
        image.setVisibility(View.VISIBLE);
        image.setImageResource(resId);
    }

    public void setContentImage(String url) {
        image.setVisibility(View.VISIBLE);
        Glide.with(getContext()).load(url).into(image);
    }

    public void setPositiveListener(String text, final OnPositiveListener listener) {
        addButton(text, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ColorDialog.this);
            }
        });
    }

    public void setNegativeListener(String text, final OnNegativeListener listener) {
        addButton(text, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ColorDialog.this);
            }
        });
    }
}
