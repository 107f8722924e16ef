/*
 * Lets the signed-in user change their password. checkPassword validates the three fields locally.
 * Only when all are filled and the two new entries match does changePassword post the user id with
 * the old and new password to API.CHANGE_DG_PASSWORD. The reply's Ret_flag decides the outcome:
 * "1" shows a success toast and closes the screen, and any other value is reported as a wrong old
 * password. The activity registers itself with SysApplication on create and removes itself on
 * destroy.
 */
package com.lanvavex.shoppingguide.Me;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

public class ChangePasswordActivity extends AppCompatActivity {
    private TextView text_title;
    private ImageView action_goBack;
    private EditText input_oldpw;
    private EditText input_newpw1;
    private EditText input_newpw2;
    private Button action_confirm;
    private RelativeLayout layout_content;

    /**
     * Request objects are kept as fields and rebuilt on every confirm tap, so each tap sends its
     * own request.
     */
    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_changepassword);
        // Paired with removeActivity in onDestroy, so the shared registry only holds live screens.
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        input_oldpw = (EditText) findViewById(R.id.input_oldpw);
        input_newpw1 = (EditText) findViewById(R.id.input_newpw1);
        input_newpw2 = (EditText) findViewById(R.id.input_newpw2);
        action_confirm = (Button) findViewById(R.id.action_confirm);
        layout_content = (RelativeLayout) findViewById(R.id.layout_content);

        toolbarInit();
        controllerInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title.setText("修改密码");

        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void controllerInit() {
        // A one-shot timer whose interval equals its duration, so onTick does no work and onFinish
        // focuses the old-password field and shows the keyboard once, 200 ms after setup.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                input_oldpw.requestFocus();
                A.showKeyboard(input_oldpw);
            }
        }.start();

        // Touching the background hides the keyboard; returning false leaves the touch unconsumed
        // so other handlers still receive it.
        layout_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                return false;
            }
        });

        action_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword(input_oldpw.getText().toString(),
                        input_newpw1.getText().toString(),
                        input_newpw2.getText().toString());
            }
        });
    }

    /**
     * The first empty field wins. For example, with the old password filled, the first new field
     * empty and the second "abc", only the new-password prompt appears and focus moves to
     * input_newpw1. The match test runs only after all three are non-empty.
     */
    private void checkPassword(String oldpw, String newpw1, String newpw2) {
        if (oldpw.equals("")) {
            T.showShort(this, "请输入原密码");
            input_oldpw.requestFocus();
            A.showKeyboard(input_oldpw);
        } else if (newpw1.equals("")) {
            T.showShort(this, "请输入新密码");
            input_newpw1.requestFocus();
            A.showKeyboard(input_newpw1);
        } else if (newpw2.equals("")) {
            T.showShort(this, "请确认新密码");
            input_newpw2.requestFocus();
            A.showKeyboard(input_newpw2);
        } else if (newpw1.equals(newpw2)) {
            changePassword(oldpw, newpw2);
            // The post is asynchronous, so the keyboards are hidden right after the request is
            // started, not after the reply.
            A.hideKeyboard(input_oldpw);
            A.hideKeyboard(input_newpw1);
            A.hideKeyboard(input_newpw2);
        } else {
            T.showShort(this, "两次输入的密码不一致");
            input_newpw2.requestFocus();
            // Selecting the confirmation text lets the next keystrokes replace it instead of
            // appending to it.
            input_newpw2.selectAll();
            A.showKeyboard(input_newpw2);
        }
    }

    /**
     * No length or format rule is checked locally; any non-empty pair that matches is sent as is.
     */
    private void changePassword(String oldpw, String newpw) {
        params = D.getCommonParams(getApplicationContext());
        params.put("userid", DB_Get.getValue("UserInfo", "UseID"));
        params.put("password1", oldpw);
        params.put("password2", newpw);

        // Only onSuccess is overridden, so a failed or timed-out request shows no message and
        // leaves the screen open with the entered values.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    T.showShort(ChangePasswordActivity.this, "密码修改成功");
                    finish();
                } else {
                    // Any Ret_flag other than "1" leads to this branch, and the old-password text
                    // is selected so it can be retyped.
                    T.showShort(ChangePasswordActivity.this, "原密码不正确");
                    input_oldpw.requestFocus();
                    input_oldpw.selectAll();
                    A.showKeyboard(input_oldpw);
                }
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Requests are abandoned after 20 seconds (20 * 1000 ms).
        client.setTimeout(20 * 1000);
        client.post(API.CHANGE_DG_PASSWORD, params, handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
