/*
 * Edits one profile field of the signed-in user, chosen by the "ACTION" extra. init maps the
 * action to a toolbar title, an input type and a field key, and prefills the input with the
 * "DEFVALUE" extra. The save button hands that key and the typed text to changeUserData.
 * changeUserData shows a progress dialog and posts the pair to API.UPDATE_USERINFO under the
 * selected company's operator id. A Ret_flag of "1" in the decoded reply closes the screen; any
 * other reply only dismisses the dialog and leaves the user on the screen.
 */
package com.lanvavex.shoppingguide.Me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

public class ChangeUserDataActivity extends AppCompatActivity {
    private TextView text_title;
    private ImageView action_goBack, action_clear;
    private ImageView action_confirm;
    private EditText input_newValue;

    /**
     * Replaced by each save, so the response handler always dismisses the dialog opened by its own
     * request.
     */
    private ProgressDialog dialog;
    private Bundle bundle;
    private String textTitle, action, newValue, defValue;
    private int inputType;
    /**
     * Set by the switch in init; it names both the server field and the UserInfo column that is
     * written on success.
     */
    private String key;

    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_changeuserdata);
        SysApplication.getInstance().addActivity(this);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void init() {
        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        // The toolbar's action_pos1 slot serves as the save button, with its icon swapped for the
        // save drawable.
        action_confirm = (ImageView) findViewById(R.id.action_pos1);
        action_clear = (ImageView) findViewById(R.id.action_clear);
        input_newValue = (EditText) findViewById(R.id.input_newValue);

        action_goBack.setVisibility(View.VISIBLE);
        action_confirm.setVisibility(View.VISIBLE);
        action_confirm.setImageResource(R.drawable.action_save);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        action_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local UserInfo row is written only after the server accepts the new value.
                newValue = input_newValue.getText().toString();
                // key is whatever the switch in init chose; if ACTION matched no case, key is
                // still null here.
                changeUserData(key, newValue);
            }
        });
        action_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_newValue.setText("");
            }
        });

        // The screen must be started with extras: getExtras returns null without them, and a
        // switch on a null ACTION string throws NullPointerException.
        bundle = getIntent().getExtras();
        action = bundle.getString("ACTION");
        defValue = bundle.getString("DEFVALUE");
        // An unmatched action hits default and leaves textTitle null, key null and inputType 0,
        // which is InputType.TYPE_NULL. A matched one such as "ChangeEmID" sets a numeric keyboard
        // and the key "GH".
        switch (action) {
            default:
                break;
            case "ChangeFullName":
                textTitle = "姓名";
                inputType = InputType.TYPE_CLASS_TEXT;
                key = "Name";
                break;
            case "ChangeNickName":
                textTitle = "昵称";
                inputType = InputType.TYPE_CLASS_TEXT;
                key = "NikeName";
                break;
            case "ChangeEmID":
                textTitle = "工号";
                inputType = InputType.TYPE_CLASS_NUMBER;
                key = "GH";
                break;
            case "ChangePhoneNumber":
                textTitle = "手机";
                inputType = InputType.TYPE_CLASS_PHONE;
                key = "MobileTel";
                break;
            case "ChangeIDCard":
                textTitle = "身份证";
                inputType = InputType.TYPE_CLASS_NUMBER;
                key = "ID";
                break;
            case "ChangeBankCard":
                textTitle = "工资卡";
                inputType = InputType.TYPE_CLASS_NUMBER;
                key = "BankAccount";
                break;
            case "ChangeEmergencyContact":
                textTitle = "紧急联系人";
                inputType = InputType.TYPE_CLASS_TEXT;
                key = "UrgencyContact";
                break;
            case "ChangeEmergencyContactPhoneNumber":
                textTitle = "紧急联系人电话";
                inputType = InputType.TYPE_CLASS_PHONE;
                key = "UrgencyContactTel";
                break;
        }
        text_title.setText(textTitle);
        input_newValue.setInputType(inputType);
        input_newValue.setText(defValue);
        // Puts the cursor after the prefilled text: a default of "abc" gives selection index 3, so
        // typing appends.
        input_newValue.setSelection(input_newValue.getText().length());

        // One-shot 200 ms timer; onTick does no work and onFinish shows the keyboard for the input
        // once.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                A.showKeyboard(input_newValue);
            }
        }.start();
    }

    /**
     * key and value are final so the response handler can store the exact same pair. Each call
     * opens its own progress dialog.
     */
    private void changeUserData(final String key, final String value) {
        dialog = ProgressDialog.show(this, null, "正在保存数据");
        params = D.getCommonParams(getApplicationContext());
        // The operator id is taken from row 0 of SelectedCompanyInfo.
        params.put("OperaterID", DB_Get.getValue("SelectedCompanyInfo", "OperaterID", 0));
        params.put("text", value);
        // The field key is sent as the State parameter, and the typed value as text.
        params.put("State", key);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The reply is decoded before Ret_flag is read.
                if (D.getSingleKey(D.decode(content), "Ret_flag").equals("1")) {
                    DB_Update.updateValue("UserInfo", key, value);
                    finish();
                }
                // Runs in both branches, so a rejected save clears the dialog but shows no message
                // and keeps the typed value for another try.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // The dialog is dismissed so the user can save again, because changeUserData
                // opens a new one.
                dialog.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Requests are abandoned after 20 seconds.
        client.setTimeout(20*1000);
        client.post(API.UPDATE_USERINFO, params, handler);
    }

}
