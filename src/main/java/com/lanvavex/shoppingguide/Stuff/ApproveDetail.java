/*
 * Shows one appeal record passed in as a JSON string and lets the user agree or refuse it.
 * onCreate parses the DATA extra into data; dataInit fills the views from it and doApprove takes
 * request fields from it. If the record already has a stat, the action buttons are hidden and the
 * outcome is shown instead. A successful submission sets RESULT_OK and closes. A rejected reply or
 * a network failure shows a dialog that can retry with the same choice, while the back arrow sets
 * RESULT_CANCELED.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

public class ApproveDetail extends AppCompatActivity {

    private RoundedImageView avatar;
    private TextView name;
    private TextView stat;
    private TextView type;
    private TextView worktime;
    private TextView signtime;
    private TextView complainDate;
    private TextView reason;
    private ImageView proveImage;
    private EditText memo;
    private Button agree;
    private Button refuse;
    private TextView title;
    private ImageView back;
    private TextView proveText;
    private FrameLayout approve_wrap;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private LinearLayout actions;

    /**
     * Parsed record shared by dataInit, which displays it, and doApprove, which sends its
     * kqtypeid, days and operid keys.
     */
    private JsonObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_approvedetail);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        avatar = (RoundedImageView) findViewById(R.id.image_avatar);
        name = (TextView) findViewById(R.id.tv_name);
        stat = (TextView) findViewById(R.id.tv_stat);
        type = (TextView) findViewById(R.id.tv_type);
        worktime = (TextView) findViewById(R.id.tv_on);
        signtime = (TextView) findViewById(R.id.tv_ac);
        complainDate = (TextView) findViewById(R.id.tv_date);
        reason = (TextView) findViewById(R.id.tv_reason);
        proveText = (TextView) findViewById(R.id.hint_prove);
        proveImage = (ImageView) findViewById(R.id.iv_pic);
        memo = (EditText) findViewById(R.id.et_approve);
        agree = (Button) findViewById(R.id.action_agree);
        refuse = (Button) findViewById(R.id.action_refuse);
        actions = (LinearLayout) findViewById(R.id.actions);
        approve_wrap = (FrameLayout) findViewById(R.id.approve_wrap);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // The DATA extra must be a JSON object string; anything else makes parse or
        // getAsJsonObject throw.
        data = new JsonParser().parse(getIntent().getStringExtra("DATA")).getAsJsonObject();

        toolbarInit();

        dataInit();
    }

    private void toolbarInit() {
        title.setText("审批详情");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED lets the caller tell a back-out apart from a submitted decision.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void dataInit() {
        U.displayAvatar(avatar, data.get("operurl").getAsString());
        name.setText(data.get("opername").getAsString());
        type.setText(data.get("kqtypename").getAsString());
        worktime.setText(data.get("settime").getAsString());
        signtime.setText(data.get("inputdate").getAsString());
        complainDate.setText(data.get("appealdate").getAsString());
        reason.setText(data.get("appealstatreason").getAsString());

        // An empty appealurl means no proof: the label gets its first text and the image is
        // hidden.
        String proveImagePath = data.get("appealurl").getAsString();

        proveText.setText(proveImagePath.equals("") ? "申诉证明：无" : "申诉证明：");
        proveImage.setVisibility(proveImagePath.equals("") ? View.GONE : View.VISIBLE);
        U.displayChatImage(proveImage,proveImagePath);

        // If auditremark is absent, get returns null and the first line throws, so the catch
        // leaves memo editable and approve_wrap as the layout set it. A present remark disables
        // memo, and an empty one also hides approve_wrap.
        try {
            memo.setText(data.get("auditremark").getAsString());
            memo.setEnabled(false);
            approve_wrap.setVisibility(data.get("auditremark").getAsString().equals("") ? View.GONE : View.VISIBLE);
        } catch (Exception ignore) {}

        try {
            // A record that carries stat is already decided, so the buttons are hidden and a
            // status line is shown. Code 0 gets the first text in red and any other value the
            // second in green, matching the "0" and "1" sent by doApprove. Without stat the
            // exception skips all four lines and the buttons stay.
            int statCode = data.get("stat").getAsInt();
            actions.setVisibility(View.GONE);
            stat.setVisibility(View.VISIBLE);
            stat.setText(statCode==0?"已拒绝":"已同意");
            stat.setTextColor(statCode==0? Color.RED:Color.GREEN);
        } catch (Exception ignore){}

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "1" is sent for agree and "0" for refuse.
                doApprove("1");
            }
        });
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doApprove("0");
            }
        });
    }

    private void doApprove(final String stat) {
        // Not cancelable, so the user cannot dismiss it while the post is in flight; onFinish
        // closes it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("正在提交审核信息...");
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("kqtypeid", data.get("kqtypeid").getAsString());
        // The memo text is sent as auditremark and may be empty.
        params.put("auditremark", memo.getText().toString());
        params.put("stat", stat);
        params.put("day", data.get("days").getAsString());
        params.put("operid", data.get("operid").getAsString());

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){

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
                // Only Ret_flag "1" counts as success. Otherwise the decoded Ret_msg becomes the
                // error message, so server rejections and network failures share one dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(ApproveDetail.this);
                alert.setMessage(error.getMessage());
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls doApprove again, building a fresh progress dialog,
                        // parameters and client with the same stat.
                        doApprove(stat);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Avoids showing a dialog over an activity that is already closing.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.SAV_APPROVAL, params, handler);
    }
}
