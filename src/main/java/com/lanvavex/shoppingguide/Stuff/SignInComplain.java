/*
 * Lets the user appeal one attendance record. onCreate reads the slot id and day from the intent,
 * shows the day with dashes, and wires the back and submit buttons. Submitting is refused while
 * the reason is blank. Otherwise commit posts the reason, the common request fields and the
 * selected company's codes to the appeal API. A Ret_flag of "1" returns RESULT_OK and closes the
 * screen; any other reply, or a network error, goes through onFailure, whose dialog can call
 * commit again.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.Date;

/**
 * 考勤申诉: ID is the attendance slot (kqtypeid), DATE the day as yyyyMMdd. Returns RESULT_OK
 * once the appeal is accepted.
 */
public class SignInComplain extends AppCompatActivity {

    private EditText input_text;
    private String id, date;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_signincomplain);
        SysApplication.getInstance().addActivity(this);

        id = getIntent().getStringExtra("ID");
        date = getIntent().getStringExtra("DATE");

        TextView title = (TextView) findViewById(R.id.text_title);
        ImageView back = (ImageView) findViewById(R.id.action_goBack);
        ImageView commit = (ImageView) findViewById(R.id.action_pos1);
        TextView tv_date = (TextView) findViewById(R.id.tv_date);
        input_text = (EditText) findViewById(R.id.input_text);

        title.setText("考勤申诉");
        Date day = D.stringToDate(date, "yyyyMMdd");
        // When DATE does not parse as yyyyMMdd, the raw extra is shown instead of the dashed form.
        tv_date.setText("申诉日期：" + (day == null ? date : D.parseDateFormat(day, "yyyy-MM-dd")));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commit.setVisibility(View.VISIBLE);
        commit.setImageResource(R.drawable.finish);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so whitespace alone counts as empty; commit sends the same
                // trimmed text.
                if (input_text.getText().toString().trim().equals("")) {
                    T.showShort(SignInComplain.this, "请填写申诉理由");
                } else {
                    commit();
                }
            }
        });
    }

    private void commit() {
        // Each attempt gets a new non-cancelable dialog. It is shown in onStart and dismissed in
        // onFinish, so the screen is blocked while the request runs.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("正在提交申诉...");
        RequestParams params = D.getCommonParams(getApplicationContext());
        // The three company fields are read through DB_Get from the stored SelectedCompanyInfo
        // entry, under the names used there.
        params.put("deptcode", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        params.put("kqtypeid", id);
        params.put("day", date);
        params.put("appealstatreason", input_text.getText().toString().trim());
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                dialog.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dialog.dismiss();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // getSingleKey gives "ERROR" when Ret_flag is missing or the reply is not a JSON
                // object, so such replies also take the failure branch.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    T.showShort(SignInComplain.this, "申诉已提交");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The server's URL-encoded Ret_msg is decoded and passed as the error message
                    // so the same retry dialog shows it. A missing Ret_msg appears as "ERROR".
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(SignInComplain.this);
                alert.setCancelable(false);
                // A throwable without a message falls back to the generic network-failure string.
                alert.setMessage(error.getMessage() == null ? getString(R.string.networkfailure) : error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry rebuilds the params from the current input and company data, then
                        // posts again with a fresh dialog and client.
                        commit();
                    }
                });
                alert.setNegativeButton("取消", null);
                // The reply can arrive after the user has left the screen, so no dialog is shown
                // on an activity that is already finishing.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // A 20-second timeout, the same value StateUtils.requestClient uses.
        client.setTimeout(20000);
        client.post(API.SAV_APPEAL, params, handler);
    }
}
