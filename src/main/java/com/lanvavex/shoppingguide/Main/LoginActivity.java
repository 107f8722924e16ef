/*
 * Login screen that posts a username and password to API.CHECK_DG_USER_LOGIN. On success it stores
 * the returned operator ID, company lists and credentials in local tables, then opens
 * IndexActivity. onCreate builds the views and writes the Wi-Fi MAC into CommonInfo. When the
 * launching intent carries AutoChange=1, it also starts a login at once from the LastLogin row.
 * Both the login button and that auto path set the username and password fields first, and
 * updateCompanyInfo and its response handler then read them; the shared progress dialog field is
 * dismissed by whichever branch the response takes.
 */
package com.lanvavex.shoppingguide.Main;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

/**
 * Implements OnClickListener so one onClick dispatches the login, register and find-password taps
 * by view ID.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView text_title;
    private EditText input_userName, input_password;
    private Button action_login;
    private TextView action_reg, action_findPassword;
    private RelativeLayout layout_main_findpassword;

    private ProgressDialog dialog;
    private AlertDialog.Builder alert;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    /**
     * Credentials for the current attempt; set by onClick or from LastLogin, read by
     * updateCompanyInfo and written back to LastLogin after a successful login.
     */
    private String username, password;
    private JsonParser parser;
    private JsonObject object;
    /**
     * Arrays parsed from the success response: bound companies, unbound companies and user info,
     * whose first element supplies OperaterID.
     */
    private JsonArray bindedArray, bindlessArray, userArray;
    private TextWatcher watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_login);
        // Registered with SysApplication here and removed in onDestroy, so the two calls must stay
        // paired.
        SysApplication.getInstance().addActivity(this);
        viewInit();
        saveDeviceMAC();
        A.imageLoaderInit(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void viewInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        input_userName = (EditText) findViewById(R.id.input_userName);
        input_password = (EditText) findViewById(R.id.input_password);
        action_login = (Button) findViewById(R.id.action_login);
        action_reg = (TextView) findViewById(R.id.action_reg);
        action_findPassword = (TextView) findViewById(R.id.action_findPassword);
        layout_main_findpassword = (RelativeLayout) findViewById(R.id.layout_main_login);

        text_title.setText("用户登录");

        action_login.setOnClickListener(this);
        action_reg.setOnClickListener(this);
        action_findPassword.setOnClickListener(this);
        // Any touch on the root layout passes the view to A.hideKeyboard; returning false lets the
        // touch continue to the child views.
        layout_main_findpassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                return false;
            }
        });
        // Waits one 200 ms interval and only then focuses the username field and calls
        // A.showKeyboard; onTick is empty because only the end of the countdown matters.
        CountDownTimer timer = new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                input_userName.requestFocus();
                A.showKeyboard(input_userName);
            }
        };
        timer.start();

        // Prefills the last saved username with the cursor at its end; if reading the value or
        // placing the cursor throws, the exception is swallowed so the screen still opens.
        try {
            String tempname = DB_Get.getValue("LastLogin", "UserName");
            input_userName.setText(tempname);
            input_userName.setSelection(tempname.length());
        } catch (Exception e) {

        }
        // AutoChange=1 skips the form: the LastLogin credentials are read and the login request is
        // sent immediately, and goIndexActivity later forwards the same flag.
        if (getIntent().getIntExtra("AutoChange", 0) == 1) {
            username = DB_Get.getValue("LastLogin", "UserName");
            password = DB_Get.getValue("LastLogin", "Password");
            updateCompanyInfo();
        }
        // One watcher on both fields enables the login button only when neither field is empty, so
        // a name with an empty password keeps it disabled.
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!input_userName.getText().toString().equals("") && input_password.getText().length() > 0) {
                    action_login.setEnabled(true);
                } else {
                    action_login.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        input_userName.addTextChangedListener(watcher);
        input_password.addTextChangedListener(watcher);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so the
        // login screen stays on the stack.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_login:
                A.hideKeyboard(input_userName);
                A.hideKeyboard(input_password);
                // The fields are copied at tap time, and the retry path in updateCompanyInfo
                // reuses these same values.
                username = input_userName.getText().toString();
                password = input_password.getText().toString();
                updateCompanyInfo();
                break;
            case R.id.action_findPassword:
                goFindPasswordActivity();
                break;
            case R.id.action_reg:
                goRegActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the three company tables before the request, so a rejected or failed login leaves
     * them empty. It then shows a blocking progress dialog, posts the credentials with the common
     * params, and wires handlers that both use the dialog field.
     */
    private void updateCompanyInfo() {
        DB_Clear.clearTable("BindedCompanyInfo");
        DB_Clear.clearTable("BindlessCompanyInfo");
        DB_Clear.clearTable("SelectedCompanyInfo");
        dialog = ProgressDialog.show(LoginActivity.this, null, "正在执行登录操作...");
        params = D.getCommonParams(getApplicationContext());
        params.put("movephone", username);
        params.put("password", password);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag equal to "1" counts as success; any other value dismisses the
                // dialog and shows the wrong-credentials alert.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    parser = new JsonParser();
                    // The whole body goes through D.decode before JSON parsing, while the Ret_flag
                    // check above reads the raw content.
                    object = (JsonObject) parser.parse(D.decode(content));
                    bindedArray = object.getAsJsonArray("UseClient_msg");
                    bindlessArray = object.getAsJsonArray("UnUseClient_msg");
                    userArray = object.getAsJsonArray("UserInfo_msg");
                    // OperaterID comes from the first UserInfo_msg entry and is stored in the
                    // UserInfo table.
                    String operaterid = userArray.get(0).getAsJsonObject().get("OperaterID").getAsString();
                    DB_Update.updateValue("UserInfo", "OperaterID", operaterid);
                    // Each company list is stored only when its first entry has a non-empty
                    // ClienCode; otherwise that table stays as cleared before the request.
                    if (!D.getSingleKey(bindedArray.get(0).toString(), "ClienCode").equals(""))
                        DB_Update.updateBindedCompanyInfo(bindedArray);
                    if (!D.getSingleKey(bindlessArray.get(0).toString(), "ClienCode").equals(""))
                        DB_Update.updateBindlessCompanyInfo(bindlessArray);
                    // Credentials are saved to LastLogin only after success, and this is the row
                    // that the prefill and the AutoChange path read back.
                    ContentValues lastLogin = new ContentValues();
                    lastLogin.put("UserName", username);
                    lastLogin.put("Password", password);
                    DB_Update.updateValue("LastLogin", lastLogin);
                    // Keeps the progress dialog up for 3000 ms (three 1000 ms ticks, all ignored)
                    // before dismissing it and opening IndexActivity; this activity is not
                    // finished.
                    CountDownTimer timer = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                            goIndexActivity();
                        }
                    };
                    timer.start();
                } else {
                    dialog.dismiss();
                    alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setMessage("请输入正确的用户名和密码！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // Cancelling the alert, which the OK button does too, clears the password
                    // field, focuses it and calls A.showKeyboard so the user can retype.
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            input_password.selectAll();
                            input_password.requestFocus();
                            input_password.setText("");
                            A.showKeyboard(input_password);
                        }
                    });
                    // The alert is only shown while the activity is not finishing, so no dialog is
                    // attached to a closing window.
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                dialog.dismiss();
                alert = new AlertDialog.Builder(LoginActivity.this);
                alert.setMessage(R.string.networkfailure);
                // Retry reruns updateCompanyInfo with the stored username and password, which
                // clears the tables again and shows a fresh progress dialog.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCompanyInfo();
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
        // 20 * 1000 gives a 20000 ms request timeout; the client also takes its SSL socket factory
        // from D.getSSLSocketFactory.
        client.setTimeout(20 * 1000);
        client.post(API.CHECK_DG_USER_LOGIN, params, handler);
    }

    private void goIndexActivity() {
        Intent intent = new Intent(LoginActivity.this, IndexActivity.class);
        // Forwards AutoChange plus companyname and deptname from the launching intent; string
        // extras that are absent arrive as null.
        intent.putExtra("AutoChange", getIntent().getIntExtra("AutoChange", 0));
        intent.putExtra("companyname", getIntent().getStringExtra("companyname"));
        intent.putExtra("deptname", getIntent().getStringExtra("deptname"));
        startActivity(intent);
    }

    private void goFindPasswordActivity() {
        Intent intent = new Intent(LoginActivity.this, FindPasswordActivity.class);
        startActivity(intent);
    }

    private void goRegActivity() {
        Intent intent = new Intent(LoginActivity.this, RegActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the MAC from the current Wi-Fi connection info in CommonInfo.DeviceMAC on every
     * onCreate, before any login runs.
     */
    private void saveDeviceMAC() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        DB_Update.updateValue("CommonInfo", "DeviceMAC", mac);
    }

    /**
     * These lifecycle and touch overrides only delegate to the superclass.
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
