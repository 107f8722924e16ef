/*
 * Shows one image, loaded from a URL carried in the launching Intent, under a toolbar with a back
 * button. Callers use startActivity, which stores the URL under ARG_URL, and onCreate reads it
 * back and passes it to ImageUtils.load.
 */
package com.lanvavex.shoppingguide_new.activities.tixian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.utils.ImageUtils;

public class BindWxGuideActivity extends BaseActivity {
    public final static String ARG_URL = "ARG_URL";
    private ImageView mImg;
    private String mUrl;

    public static void startActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, BindWxGuideActivity.class);
        intent.putExtra(ARG_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tixian_bindwx_activity);
        showToolbarWithBackBtn(findViewById(R.id.toolbar));
        mImg = findViewById(R.id.img);
        // If the Intent has no ARG_URL extra, getStringExtra returns null and that null is what
        // ImageUtils.load receives.
        mUrl = getIntent().getStringExtra(ARG_URL);
        ImageUtils.load(mImg, mUrl);
    }
}
