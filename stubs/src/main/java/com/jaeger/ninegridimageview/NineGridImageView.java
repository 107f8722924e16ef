// Stand-in for the NineGridImageView library: written for this app from its callers, not the
// library's own code. Up to nine square images in a grid of three columns (two for four images).
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class NineGridImageView<T> extends ViewGroup {

    private NineGridImageViewAdapter<T> adapter;
    private List<T> images;
    private final int gap;

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub reads no custom attributes from attrs, so the gap between cells is always 4
        // dp, where the library lets the layout set it.
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(NineGridImageViewAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setImagesData(List<T> list) {
        images = list;
        removeAllViews();
        int count = list == null ? 0 : Math.min(list.size(), 9);
        for (int i = 0; i < count; i++) {
            final int index = i;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null) adapter.onItemImageClick(getContext(), index, images);
                }
            });
            addView(image);
            if (adapter != null) adapter.onDisplayImage(getContext(), image, list.get(i));
        }
    }

    private int columns() {
        return getChildCount() == 4 ? 2 : 3;
    }

    private int cell(int width) {
        return Math.max(0, width - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), size = cell(width);
        int rows = (getChildCount() + columns() - 1) / columns();
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        int height = rows == 0 ? 0 : rows * size + (rows - 1) * gap + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = cell(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            int x = getPaddingLeft() + (i % columns()) * (size + gap), y = getPaddingTop() + (i / columns()) * (size + gap);
            getChildAt(i).layout(x, y, x + size, y + size);
        }
    }
}
