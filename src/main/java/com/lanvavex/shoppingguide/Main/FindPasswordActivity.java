/*
 * Drives a three-step password reset: a valid phone number is checked against the server, an SMS
 * code is requested for it, and then the code and new password are posted. Text watchers unlock
 * the inputs in order: an 11-character phone enables the get-code button, a 6-character code
 * enables the password field, and any password enables confirm. Clearing an earlier field cascades
 * down and clears the later ones. Every request overwrites the shared params, handler and client
 * fields and reports through the shared dialog and alert fields, so a retry simply replaces them.
 * A 60-second timer blocks re-sending after a code goes out and is cancelled in onDestroy.
 */
package com.lanvavex.shoppingguide.Main;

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
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

public class FindPasswordActivity extends AppCompatActivity {

    // 控件声明
    private EditText input_phoneNumber;
    private EditText input_smsCode;
    private EditText input_newPassword;
    private Button action_getSmsCode;
    private Button action_confirm;
    private TextView text_title;
    private ImageView action_goBack;
    private LinearLayout layout_main_findpassword;

    // 内部变量
    private ProgressDialog dialog;
    /**
     * Rebuilt for every message, so it only ever holds the most recent alert's builder.
     */
    private AlertDialog.Builder alert;
    /**
     * Set from the inputs on button clicks and by the text watchers; the three request methods
     * send whatever is stored here when they run, including when a retry button calls them again.
     */
    private String phoneNumber;
    private String smsCode;
    private String newPassword;
    /**
     * Overwritten by each request method before posting, so only the latest request's params,
     * handler and client are held.
     */
    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private TextWatcher watcher_phoneNumber, watcher_smsCode, watcher_newPassword;
    /**
     * Created in viewInit and started only after the server accepts an SMS request, giving a
     * 60-second lock on the get-code button.
     */
    private CountDownTimer waitToSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_findpassword);
        SysApplication.getInstance().addActivity(this);
        viewInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // waitToSend is never null here because onCreate always runs viewInit; cancelling stops
        // further ticks from updating this activity's views.
        waitToSend.cancel();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The whole task goes to the background instead of this activity finishing, so back does
        // not leave the screen; the go-back icon is what calls finish().
        moveTaskToBack(true);
    }

    // 初始化控件
    private void viewInit() {
        input_phoneNumber = (EditText) findViewById(R.id.input_phoneNumber);
        input_smsCode = (EditText) findViewById(R.id.input_smsCode);
        input_newPassword = (EditText) findViewById(R.id.input_newPassword);
        action_getSmsCode = (Button) findViewById(R.id.action_getSmsCode);
        action_confirm = (Button) findViewById(R.id.action_confirm);
        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        layout_main_findpassword = (LinearLayout) findViewById(R.id.layout_main_findpassword);
        layout_main_findpassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                A.hideKeyboard(view);
                // Returning false leaves the touch unconsumed, so tapping the background hides the
                // keyboard without blocking normal touch handling.
                return false;
            }
        });

        // 200毫秒之后请求对第一个编辑框获取焦点并弹出软键盘
        (new CountDownTimer(200, 200) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The timer's onTick does nothing, so it only delays this step by about 200 ms
                // after viewInit runs before focusing the phone field and raising the keyboard.
                input_phoneNumber.requestFocus();
                A.showKeyboard(input_phoneNumber);
            }
        }).start();

        text_title.setText("找回密码");
        action_confirm.setText("确认提交");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        action_getSmsCode.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                phoneNumber = input_phoneNumber.getText().toString();
                // A valid number locks the phone field and pre-enables the code field before the
                // server check; the failure paths of the check turn both back.
                if (U.isPhoneNumber(phoneNumber)) {
                    input_smsCode.setEnabled(true);
                    input_phoneNumber.setEnabled(false);
                    checkIsUserExists();
                } else {
                    input_phoneNumber.setEnabled(true);
                    alert = new AlertDialog.Builder(FindPasswordActivity.this);
                    alert.setMessage("您输入的手机号码格式不正确！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // cancel() rather than dismiss() is used so the OnCancelListener below
                            // runs and puts focus back on the phone field; the other alerts with a
                            // cancel listener follow the same pairing.
                            dialogInterface.cancel();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            input_phoneNumber.requestFocus();
                            input_phoneNumber.selectAll();
                            A.showKeyboard(input_phoneNumber);
                        }
                    });
                    // Showing a dialog for an activity that is already finishing is skipped; every
                    // alert in this class uses the same guard.
                    if(!isFinishing())
                        alert.show();
                }
            }
        });
        action_confirm.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // All three values are re-read here so findPassword posts exactly what is on
                // screen, even if a watcher last saw different text.
                phoneNumber = input_phoneNumber.getText().toString();
                smsCode = input_smsCode.getText().toString();
                newPassword = input_newPassword.getText().toString();
                A.hideKeyboard(input_phoneNumber);
                A.hideKeyboard(input_smsCode);
                A.hideKeyboard(input_newPassword);
                findPassword();
            }
        });

        watcher_phoneNumber = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                phoneNumber = input_phoneNumber.getText().toString();
                // Exactly 11 characters enables the button; U.isPhoneNumber does the real format
                // check on click. For example, deleting one digit gives length 10, which clears
                // the code text; that fires the code watcher (length 0), which clears the
                // password, whose watcher then disables confirm.
                if (phoneNumber.length() == 11) {
                    A.hideKeyboard(input_phoneNumber);
                    action_getSmsCode.setEnabled(true);
                } else {
                    action_getSmsCode.setEnabled(false);
                    input_smsCode.setText("");
                    input_newPassword.setText("");
                    input_smsCode.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        watcher_smsCode = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                smsCode = input_smsCode.getText().toString();
                // Only a code of exactly 6 characters unlocks the password field; any other
                // length, including 7 after an extra keystroke, disables it and clears it.
                if (smsCode.length() == 6) {
                    input_newPassword.setEnabled(true);
                    input_newPassword.requestFocus();
                    A.showKeyboard(input_newPassword);
                } else {
                    input_newPassword.setEnabled(false);
                    input_newPassword.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        watcher_newPassword = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                newPassword = input_newPassword.getText().toString();
                // Any non-empty password enables confirm; no length or content rule is applied
                // here.
                if (newPassword.length() >= 1) {
                    action_confirm.setEnabled(true);
                } else {
                    action_confirm.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        input_newPassword.addTextChangedListener(watcher_newPassword);
        input_smsCode.addTextChangedListener(watcher_smsCode);
        input_phoneNumber.addTextChangedListener(watcher_phoneNumber);

        // 实例化waitToSend
        waitToSend = new CountDownTimer (60000,1000) {
            @Override
            public void onTick(long l) {
                // Runs about once a second for 60 s and shows whole seconds left by integer
                // division, e.g. l = 42700 gives "42".
                action_getSmsCode.setEnabled(false);
                action_getSmsCode.setText((l / 1000) + "秒后重新发送");
            }
            @Override
            public void onFinish() {
                // The phone field was locked when the code was requested, so it is unlocked only
                // once the 60 s have run out.
                input_phoneNumber.setEnabled(true);
                action_getSmsCode.setEnabled(true);
                action_getSmsCode.setText("获取验证码");
            }
        };
    }

    // 检查用户是否存在
    private void checkIsUserExists() {
        // This progress dialog stays open when the user exists and is dismissed by sendSmsCode's
        // handler, covering both chained requests with one dialog.
        dialog = ProgressDialog.show(FindPasswordActivity.this, null, "正在发送验证码...");
        params = D.getCommonParams(getApplicationContext());
        params.put("userid", phoneNumber);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" leads straight on to sending the code; any other value, including
                // an empty or missing flag, is treated as an unknown user.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    sendSmsCode();
                } else {
                    dialog.dismiss();
                    alert = new AlertDialog.Builder(FindPasswordActivity.this);
                    alert.setMessage("该用户不存在请重新输入!");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    alert.setNegativeButton("注册新账号", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // RegActivity is started on top without finishing this activity, so
                            // returning from it comes back here.
                            goRegActivity();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Undoes the locking done in the get-code click so the user can
                            // correct the number.
                            input_phoneNumber.setEnabled(true);
                            input_smsCode.setEnabled(false);
                            input_phoneNumber.requestFocus();
                            input_phoneNumber.selectAll();
                            A.showKeyboard(input_phoneNumber);
                        }
                    });
                    if(!FindPasswordActivity.this.isFinishing())
                        alert.show();
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                dialog.dismiss();
                alert = new AlertDialog.Builder(FindPasswordActivity.this);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry repeats the whole check, which opens a new progress dialog and
                        // replaces params, handler and client.
                        checkIsUserExists();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        input_phoneNumber.setEnabled(true);
                        input_phoneNumber.requestFocus();
                        A.showKeyboard(input_phoneNumber);
                        input_smsCode.setEnabled(false);
                    }
                });
                if(!FindPasswordActivity.this.isFinishing())
                    alert.show();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Requests in this class use the SSL socket factory from D and a 20-second timeout.
        client.setTimeout(20 * 1000);
        client.post(API.CHECK_PERSON, params, handler);
    }

    // 请求发送验证码
    private void sendSmsCode() {
        params = D.getCommonParams(getApplicationContext());
        params.put("movephone", phoneNumber);
        params.put("state", "2");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Closes the dialog that checkIsUserExists opened, whichever way this request
                // ends.
                dialog.dismiss();
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Starting the timer keeps the get-code button disabled for 60 s; the phone
                    // field stays locked until its onFinish.
                    waitToSend.start();
                    input_smsCode.setEnabled(true);
                    input_smsCode.requestFocus();
                    (new CountDownTimer(200, 200) {
                        @Override
                        public void onFinish() {
                            A.showKeyboard(input_smsCode);
                        }

                        @Override
                        public void onTick(long l) {
                        }
                    }).start();
                } else {
                    alert = new AlertDialog.Builder(FindPasswordActivity.this);
                    alert.setMessage("验证码发送失败，请检查您输入的手机号码！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            input_phoneNumber.setEnabled(true);
                            input_smsCode.setEnabled(false);
                            input_phoneNumber.selectAll();
                            input_phoneNumber.requestFocus();
                            A.showKeyboard(input_phoneNumber);
                        }
                    });
                    if(!FindPasswordActivity.this.isFinishing())
                        alert.show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                dialog.dismiss();
                alert = new AlertDialog.Builder(FindPasswordActivity.this);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry calls sendSmsCode directly, which opens no progress dialog of its
                        // own; its handlers still dismiss the one held in dialog.
                        sendSmsCode();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel unlocks the phone field and leaves the code field enabled.
                        dialogInterface.dismiss();
                        input_phoneNumber.setEnabled(true);
                    }
                });
                if(!FindPasswordActivity.this.isFinishing())
                    alert.show();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.SEND_DG_SMS_YZM, params, handler);
    }

    // 重置密码
    private void findPassword() {
        // Unlike sendSmsCode, this method opens its own progress dialog, so a retry from the
        // failure alert shows a fresh one.
        dialog = ProgressDialog.show(FindPasswordActivity.this, null, "正在更新您的密码...");
        params = D.getCommonParams(getApplicationContext());
        params.put("movephone", phoneNumber);
        params.put("password", newPassword);
        params.put("yzm", smsCode);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A flag other than "1" is reported as a wrong code, with focus sent back to the
                // code field rather than the phone field.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    A.hideKeyboard(input_newPassword);
                    alert = new AlertDialog.Builder(FindPasswordActivity.this);
                    alert.setMessage("您的密码已成功找回！");
                    // Not cancelable, so the only way out of this alert is the login button.
                    alert.setCancelable(false);
                    alert.setPositiveButton("立即登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This activity finishes before LoginActivity starts, so back from the
                            // login screen does not return to the reset form.
                            finish();
                            goLoginActivity();
                        }
                    });
                    if(!FindPasswordActivity.this.isFinishing())
                        alert.show();
                } else {
                    A.hideKeyboard(input_newPassword);
                    alert = new AlertDialog.Builder(FindPasswordActivity.this);
                    alert.setMessage("请输入正确的验证码！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            input_smsCode.requestFocus();
                            input_smsCode.selectAll();
                            (new CountDownTimer(200, 200) {
                                @Override
                                public void onFinish() {
                                    A.showKeyboard(input_smsCode);
                                }

                                @Override
                                public void onTick(long l) {
                                }
                            }).start();
                        }
                    });
                    if(!FindPasswordActivity.this.isFinishing())
                        alert.show();
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                alert = new AlertDialog.Builder(FindPasswordActivity.this);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry posts the stored phoneNumber, newPassword and smsCode again
                        // without re-reading the inputs.
                        findPassword();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                if(!FindPasswordActivity.this.isFinishing())
                    alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, which is why neither branch above
                // dismisses the progress dialog itself.
                dialog.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.BACK_DG_PASSWORD, params, handler);
    }

    // 跳转至注册页面
    private void goRegActivity() {
        // Opened only from the "user not found" alert.
        Intent intent = new Intent(this, RegActivity.class);
        startActivity(intent);
    }

    // 跳转至登录页面
    private void goLoginActivity() {
        // Called after finish(), so the login screen replaces this one.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * onPause, onResume and dispatchTouchEvent only pass through to the superclass; hiding the
     * keyboard on touch is done by the layout's touch listener set up in viewInit.
     */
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
