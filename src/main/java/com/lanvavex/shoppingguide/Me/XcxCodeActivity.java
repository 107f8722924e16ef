/*
 * Shows the user's mini-program recommendation code. The screen is opened through startActivity,
 * which passes the code image URL and the avatar path as intent extras. onCreate reads both extras
 * and hands the avatar to U.displayAvatar. It fills in the stored nickname and a
 * "department[class]" line, then loads the code image from its URL with Universal Image Loader. Of
 * the toolbar views it looks up, only the title and the back button are configured.
 */
package com.lanvavex.shoppingguide.Me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class XcxCodeActivity extends BaseActivity {

    /**
     * Extra keys written by startActivity and read in onCreate; both sides must use these
     * constants for the values to arrive.
     */
    public static final String ARG_CODEURL = "ARG_CODEURL";
    public static final String ARG_USER_AVATAR = "ARG_USER_AVATAR";

    private ImageView mImgCode;
    private RoundedImageView mImgUser;
    private TextView mTvName;
    private TextView mTvContent;
    private RelativeLayout mTitlebar;
    private LinearLayout mLinearLayout7;
    private TextView mTextTitle;
    private TextView mTextLefttime;
    private ImageView mActionGoBack;
    private ImageView mActionPos1;
    private ImageView mActionPos2;
    private ImageView mHintNewmessage;
    private TextView mTextPos1;
    private TextView mTextPos2;

    private String mUrl;
    private String mAvatar;

    /**
     * Callers should open this screen through this helper so the extras are set under the expected
     * keys.
     */
    public static void startActivity(Activity activity, String codeUrl, String avatarPath) {
        Intent intent = new Intent(activity, XcxCodeActivity.class);
        intent.putExtra(ARG_CODEURL, codeUrl);
        intent.putExtra(ARG_USER_AVATAR, avatarPath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_xcx_activity);

        mTitlebar = (RelativeLayout) findViewById(R.id.titlebar);
        mLinearLayout7 = (LinearLayout) findViewById(R.id.linearLayout7);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextLefttime = (TextView) findViewById(R.id.text_lefttime);
        mActionGoBack = (ImageView) findViewById(R.id.action_goBack);
        mActionPos1 = (ImageView) findViewById(R.id.action_pos1);
        mActionPos2 = (ImageView) findViewById(R.id.action_pos2);
        mHintNewmessage = (ImageView) findViewById(R.id.hint_newmessage);
        mTextPos1 = (TextView) findViewById(R.id.text_pos1);
        mTextPos2 = (TextView) findViewById(R.id.text_pos2);
        mImgUser = (RoundedImageView) findViewById(R.id.img_user);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mImgCode = (ImageView) findViewById(R.id.img_code);

        toolbarInit();

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing, for example if the activity is
        // started without the helper.
        mUrl = intent.getStringExtra(ARG_CODEURL);
        mAvatar = intent.getStringExtra(ARG_USER_AVATAR);

        U.displayAvatar(mImgUser, mAvatar);
        mTvName.setText(DB_Get.getValue("UserInfo", "NikeName"));
        // Example: a deptname of "Sales" and a dgClass of "A" produce "Sales[A]".
        mTvContent.setText(String.format("%s[%s]", DB_Get.getValue("SelectedCompanyInfo", "deptname"),
                DB_Get.getValue("UserInfo", "dgClass")));
        // The library's singleton must already be initialized with a configuration, or
        // displayImage throws. The image is loaded asynchronously into mImgCode.
        ImageLoader loader = ImageLoader.getInstance();
        loader.displayImage(mUrl, mImgCode);

    }

    private void toolbarInit() {
        mTextTitle.setText("小程序推荐码");
        mActionGoBack.setVisibility(View.VISIBLE);
        mActionGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XcxCodeActivity.this.finish();
            }
        });
    }
}
