/*
 * Binds the user's phone to a company by checking an SMS code. onCreate reads the company,
 * department, phone and id extras, and viewInit pre-fills the fields and wires the controls. The
 * get-code button calls sendSmsCode; on success it unlocks the code field, shows the keyboard and
 * starts a 60-second resend countdown. Typing exactly six characters enables the confirm button,
 * which calls bindCompany to post the code with the ids; on success, a non-cancelable dialog leads
 * to LoginActivity and then finishes this screen. Both requests share the params, handler, client,
 * dialog and alert fields, and each failure dialog offers a retry that calls the same method
 * again.
 */
package com.lanvavex.shoppingguide.Me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

/**
 * 绑定公司
 */
public class BindCompanyActivity extends AppCompatActivity {

    private ImageView action_goBack;
    private Button action_getSmsCode, action_bindComfirm;
    private EditText input_smsCode, text_phoneNumber, text_companyName;
    private LinearLayout action_hideKeyboard;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    /**
     * smsCode is refreshed by the text watcher on every edit. bindCompany sends whatever value it
     * holds when confirm is tapped.
     */
    private String phoneNumber, companyName, smsCode, clientCode, deptCode, operaterID, deptName;
    private android.support.v7.app.AlertDialog.Builder alert;
    private ProgressDialog dialog;
    /**
     * Created once in viewInit but started only after the server accepts a send request.
     */
    private CountDownTimer waitToSend;
    private TextView text_title;
    private TextWatcher watcher_smsCode;
    private Bundle bundle;
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_bindcompany);
        SysApplication.getInstance().addActivity(this);

        // The launching intent must carry extras. A missing string key gives null, and a missing
        // "pos" gives 0.
        bundle = getIntent().getExtras();
        companyName = bundle.getString("CompanyName");
        deptName = bundle.getString("DeptName");
        phoneNumber = bundle.getString("PhoneNumber");
        clientCode = bundle.getString("ClientCode");
        operaterID = bundle.getString("OperatorID");
        deptCode = bundle.getString("DeptCode");

        pos = bundle.getInt("pos");

        viewInit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The system back key sends the whole task to the background instead of closing this
        // screen. Only the toolbar back button calls finish.
        moveTaskToBack(true);
    }

    /**
     * ui初始化
     */
    private void viewInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        text_companyName = (EditText) findViewById(R.id.text_bindCompanyName);
        text_phoneNumber = (EditText) findViewById(R.id.text_bindUserPhoneNumber);
        input_smsCode = (EditText) findViewById(R.id.input_bindSmsCode);
        action_getSmsCode = (Button) findViewById(R.id.action_getBindSmsCode);
        action_bindComfirm = (Button) findViewById(R.id.action_bindConfirm);
        action_hideKeyboard = (LinearLayout) findViewById(R.id.layout_me_bindcompany);
        // Both fields are filled from the extras, so the phone number sent in both requests is the
        // one passed in, not one typed here.
        text_companyName.setText(companyName);
        text_phoneNumber.setText(phoneNumber);

        action_hideKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.hideKeyboard(v);
            }
        });

        text_title.setText("绑定公司");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        watcher_smsCode = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                smsCode = input_smsCode.getText().toString();
                // Only a length of exactly 6 enables confirm. For example, typing the sixth digit
                // enables it and hides the keyboard, and deleting one digit disables it again.
                if (smsCode.length() == 6) {
                    action_bindComfirm.setEnabled(true);
                    A.hideKeyboard(input_smsCode);
                } else {
                    action_bindComfirm.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        input_smsCode.addTextChangedListener(watcher_smsCode);

        action_getSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        // 倒计时（60s），实时显示剩余秒数
        waitToSend = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The first tick arrives right after start, so the button is disabled at once. For
                // example, 59999 ms left / 1000 shows 59.
                action_getSmsCode.setEnabled(false);
                action_getSmsCode.setText(String.valueOf(millisUntilFinished / 1000) + "秒后重新发送");
            }

            @Override
            public void onFinish() {
                // After the 60 seconds run out, the button is enabled again with its original
                // label so a new code can be requested.
                action_getSmsCode.setEnabled(true);
                action_getSmsCode.setText("获取验证码");
            }
        };

        action_bindComfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.hideKeyboard(input_smsCode);
                bindCompany();
            }
        });

    }

    /**
     * sendSmsCode:发送验证码
     */
    private void sendSmsCode() {

        // The progress dialog is stored in the shared field, and both callbacks dismiss it before
        // showing any result.
        dialog = ProgressDialog.show(this, null, "正在发送验证码...");
        params = D.getCommonParams(getApplicationContext());
        params.put("movephone", phoneNumber);
        params.put("state", "3");
        params.put("deptcode", deptCode);
        params.put("clincode", clientCode);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                dialog.dismiss();

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    // 解除禁用
                    input_smsCode.setEnabled(true);

                    // 自动获取焦点并弹出键盘
                    input_smsCode.requestFocus();
                    // A one-shot timer of 200 ms waits after the focus request before showing the
                    // keyboard on the code field.
                    new CountDownTimer(200, 200) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            A.showKeyboard(input_smsCode);
                        }
                    }.start();
                    // The countdown starts only on a successful send. A rejected or failed send
                    // leaves the button enabled for another try.
                    waitToSend.start();
                } else {
                    // On a server rejection, Retry calls sendSmsCode again, which builds a fresh
                    // progress dialog, params, handler and client.
                    alert = new AlertDialog.Builder(BindCompanyActivity.this);
                    alert.setMessage("");
                    alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendSmsCode();
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The isFinishing check keeps a dialog from being shown for an activity that
                    // is already closing, since that would fail to attach to a window.
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                dialog.dismiss();
                // Transport errors get the same retry and cancel choice, but the message comes
                // from the networkfailure string resource.
                alert = new AlertDialog.Builder(BindCompanyActivity.this);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSmsCode();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SEND_DG_SMS_YZM, params, handler);

    }

    /**
     * bindCompany:绑定公司
     */
    private void bindCompany() {
        // This runs only from the confirm button, which the text watcher enables only while
        // exactly six characters are entered.
        dialog = ProgressDialog.show(this, null, "正在绑定公司...");
        params = D.getCommonParams(getApplicationContext());
        params.put("movephone", phoneNumber);
        params.put("cliencode", clientCode);
        params.put("yzm", smsCode);
        params.put("operaterID", operaterID);
        params.put("deptcode", deptCode);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                dialog.dismiss();

                // setCancelable(false) means only the OK button closes the success dialog. It
                // opens LoginActivity and then finishes this screen.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    alert = new AlertDialog.Builder(BindCompanyActivity.this);
                    alert.setMessage("您已成功绑定" + companyName + "！");
                    alert.setCancelable(false);
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goLoginActivity();
                            finish();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    // Any Ret_flag other than "1" is reported to the user as a wrong verification
                    // code.
                    alert = new AlertDialog.Builder(BindCompanyActivity.this);
                    alert.setMessage("请输入正确的验证码！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel is used here instead of dismiss so the OnCancelListener runs.
                            // It refocuses the field, selects all its text so new typing replaces
                            // it, and shows the keyboard after 200 ms.
                            dialog.cancel();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            input_smsCode.requestFocus();
                            input_smsCode.selectAll();
                            new CountDownTimer(200, 200) {
                                @Override
                                public void onFinish() {
                                    A.showKeyboard(input_smsCode);
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }
                            }.start();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }

            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                dialog.dismiss();
                alert = new AlertDialog.Builder(BindCompanyActivity.this);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry posts again with the current smsCode and the same ids from the
                        // extras.
                        bindCompany();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }

            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.BINDING_DG_CLIENT_INFO, params, handler);
    }

    private void goLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // AutoChange 1 and the company and department names go to LoginActivity as extras after a
        // successful bind.
        intent.putExtra("AutoChange", 1);
        intent.putExtra("companyname", companyName);
        intent.putExtra("deptname", deptName);
        startActivity(intent);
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
