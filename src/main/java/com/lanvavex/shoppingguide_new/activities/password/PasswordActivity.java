/*
 * Hosts the two-step password flow in R.id.frameLayout: CheckTelFragment first, for the phone
 * number from the intent, then InputPasswordFragment once the check succeeds. When the password is
 * saved it closes the keyboard and finishes with RESULT_OK. Callers start it with
 * startActivityForResult and match REQUEST_CODE.
 */
package com.lanvavex.shoppingguide_new.activities.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.utils.KeyBoardUtil;

public class PasswordActivity extends BaseActivity implements CheckTelFragment.CheckTelCallBack, InputPasswordFragment.InputPasswordCallback {

    private static final String ARG_TEL = "ARG_TEL";

    public static final int REQUEST_CODE = 2003;

    public String mTel;

    public static void startActivityForResult(Activity context, String tel) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra(ARG_TEL, tel);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        showToolbarWithBackBtn((Toolbar) findViewById(R.id.toolbar));
        mTel = getIntent().getStringExtra(ARG_TEL);
        // Adds only on a fresh start; after recreation the fragment manager restores the current
        // fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, CheckTelFragment.newInstance(mTel)).commit();
        }
    }

    @Override
    public void checkTelSucceed() {
        // Replace without a back stack entry, so Back leaves the activity instead of returning to
        // the phone check.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.frameLayout, InputPasswordFragment.newInstance())
                .commit();
    }

    @Override
    public void onPasswordDone(String password) {
        KeyBoardUtil.closeKeybord(this);
        showToast("提现密码保存成功");
        setResult(RESULT_OK);
        finish();
    }
}
