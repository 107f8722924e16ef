/*
 * Splits a mixed list into pages of 20 for a StellarMap. String entries become text with a random
 * color and size, and any other entry is treated as a map whose "img" URL is loaded into a round
 * avatar. Panning and zooming both step to the next page and wrap from the last page back to the
 * first.
 */
package com.lanvavex.shoppingguide.Customer.main.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.View.label.StellarMap;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DynamicLabelAdapter implements StellarMap.Adapter {

    /**
     * Number of entries shown per group.
     */
    private static final int PAGESIZE = 20;
    private List<Object> data;
    private Context mContext;

    public DynamicLabelAdapter(Context context, List<Object> data) {
        this.data = data;
        this.mContext = context;
    }

    @Override
    public int getGroupCount() {
        // Rounds up: with 25 entries, 25/20 = 1 with a remainder of 5, so there are 2 groups.
        int size = data.size() / PAGESIZE;
        size = (data.size() % PAGESIZE == 0 ? size : size + 1);
        return size;
    }

    @Override
    public int getCount(int group) {
        // Only the last group can be partial: 25 entries give 20, then 5. With 40 entries, both
        // groups return 20.
        if (data.size() % PAGESIZE != 0 && group == getGroupCount() - 1) {
            return data.size() % PAGESIZE;
        }
        return PAGESIZE;
    }

    @Override
    public View getView(int group, int position, View convertView) {
        // A new Random is created on each call, so a label gets a fresh color and size whenever it
        // is drawn again.
        Random ran = new Random();
        // Turns a group-relative position into a flat index: group 1, position 3 becomes 23.
        position = group * PAGESIZE + position;
        View view = null;
        Object o = data.get(position);
        if (o instanceof String) {
            TextView tv = new TextView(mContext);
            view = tv;
            tv.setText((String) o);
            // Red and green fall in the range 30–219 and blue in 1–120, always fully opaque. The
            // text size is 10–21 in setTextSize's default unit, sp.
            final int red = ran.nextInt(190) + 30;
            final int green = ran.nextInt(190) + 30;
            final int blue = ran.nextInt(120) + 1;
            tv.setTextColor(Color.argb(255, red, green, blue));
            final int size = 10 + ran.nextInt(12);
            tv.setTextSize(size);
        } else {
            // Non-String entries are assumed to be the HashMap built with an "img" key.
            HashMap<String, Object> map = (HashMap) o;
            view = View.inflate(mContext, R.layout.dynamic_label_item, null);
            RoundedImageView img = (RoundedImageView) view.findViewById(R.id.customer_avatar);
            // An empty URL shows the default avatar; any other URL falls back to that image if
            // loading fails. The application context is passed to Glide, so the load is not tied
            // to the activity's lifecycle.
            if (TextUtils.isEmpty(map.get("img").toString())) {
                Glide.with(mContext.getApplicationContext())
                        .load(R.drawable.defavatar)
                        .centerCrop()
                        .into(img);
            } else {
                Glide.with(mContext.getApplicationContext())
                        .load(map.get("img").toString())
                        .error(R.drawable.defavatar)
                        .centerCrop()
                        .into(img);
            }
        }
        return view;
    }

    @Override
    public int getNextGroupOnPan(int group, float degree) {
        // The last group wraps to 0 (-1 + 1); any other group moves to the next one. With 2
        // groups, 0 goes to 1 and 1 goes to 0. The pan angle is ignored.
        return (group == getGroupCount() - 1 ? - 1 : group) + 1;
    }

    @Override
    public int getNextGroupOnZoom(int group, boolean isZoomIn) {
        // Steps through the groups the same way as panning, whatever the zoom direction.
        return (group == getGroupCount() - 1 ? - 1 : group) + 1;
    }


}
