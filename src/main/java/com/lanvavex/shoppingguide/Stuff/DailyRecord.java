/*
 * Loads one guide's work log for one day and lets it be written or scored. onCreate settles the
 * mode, the log owner (operid) and the day; dataInit posts them through commonParams and, from the
 * reply, fills the text, stars and status and decides what may be edited and whether the finish
 * button shows. commit checks the input for the mode, posts either the text or the score to that
 * mode's endpoint and closes with RESULT_OK on success. A failed load offers retry or exit; a
 * failed submit only reports and leaves the screen open.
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
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工作日志. Without extras the signed-in guide writes today's log; with day, operid and name (from
 * CheckDailyRecord) the manager reads that guide's log and scores it once it is submitted.
 */
public class DailyRecord extends AppCompatActivity {

    private TextView tv_date;
    private ImageView commit;
    private AVLoadingIndicatorView indicator;
    private ScrollView layout_content;
    private EditText input_text;
    private RatingBar rating;

    /**
     * The company codes come from the stored SelectedCompanyInfo row; operid is whose log is shown
     * and day is the log's day as yyyy-MM-dd.
     */
    private String deptcode, clientcode, clientoperaterid, operid, day;
    /**
     * True when another user's log is opened for scoring, decided once in onCreate by whether the
     * operid extra is present.
     */
    private boolean review;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_dailyrecord);
        SysApplication.getInstance().addActivity(this);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        operid = getIntent().getStringExtra("operid");
        // In write mode the log owner is the signed-in user, so operid ends up equal to
        // clientoperaterid.
        review = operid != null;
        if (!review) operid = clientoperaterid;
        day = getIntent().getStringExtra("day");
        // Without a day extra, today's date in the device's default time zone is used, in the same
        // form the server gets for day.
        if (day == null) day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        TextView title = (TextView) findViewById(R.id.text_title);
        ImageView back = (ImageView) findViewById(R.id.action_goBack);
        commit = (ImageView) findViewById(R.id.action_pos1);
        tv_date = (TextView) findViewById(R.id.tv_date);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        layout_content = (ScrollView) findViewById(R.id.layout_content);
        input_text = (EditText) findViewById(R.id.input_text);
        rating = (RatingBar) findViewById(R.id.rating);

        title.setText(review ? getIntent().getStringExtra("name") + "的工作日志" : "工作日志");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commit.setImageResource(R.drawable.finish);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        // Loading starts only after all views are found, because the reply handler writes into
        // them.
        dataInit();
    }

    private RequestParams commonParams() {
        // Load and submit both send these five fields; clientoperaterid is always the signed-in
        // user, while operid is the log's owner.
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("operid", operid);
        params.put("day", day);
        return params;
    }

    private void dataInit() {
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The content is hidden until a successful reply has applied the edit rules below,
                // so it is never shown in an earlier state.
                indicator.setVisibility(View.VISIBLE);
                layout_content.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Only the first entry of knot_msg is read.
                    JsonArray knot = ((JsonObject) new JsonParser().parse(content)).get("knot_msg").getAsJsonArray();
                    // "[{}]" 表示当天还没有日志
                    boolean submitted = false;
                    int score = 0;
                    if (!knot.toString().equals("[{}]")) {
                        JsonObject temp = knot.get(0).getAsJsonObject();
                        // The stored text is passed through D.decode; stat 1 means submitted, and
                        // getscore is the number of stars given.
                        input_text.setText(D.decode(temp.get("content").getAsString()));
                        submitted = temp.get("stat").getAsInt() == 1;
                        score = temp.get("getscore").getAsInt();
                    }
                    rating.setRating(score);
                    tv_date.setText(day + (submitted ? "  已提交" : "  未提交"));
                    // 导购可修改未评分的日志, 店长只能给已提交的日志评分
                    input_text.setEnabled(!review && score == 0);
                    rating.setIsIndicator(!review || !submitted);
                    // Cases: guide with score 0 gets the button and editable text; guide with
                    // score 4 gets no button and read-only text; manager on a submitted log gets
                    // the button and settable stars; manager on an unsubmitted log gets neither.
                    // For the guide the button follows the score, not stat, so a submitted log
                    // without a score can be sent again.
                    commit.setVisibility(review ? (submitted ? View.VISIBLE : View.GONE) : (score == 0 ? View.VISIBLE : View.GONE));
                    layout_content.setVisibility(View.VISIBLE);
                } else {
                    // A refusal from the server goes through the same dialog as a network error,
                    // with the decoded Ret_msg as its text.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(DailyRecord.this);
                // Not cancelable, so the user must either retry, which runs dataInit again, or
                // leave the screen.
                alert.setCancelable(false);
                alert.setMessage(error.getMessage() == null ? getString(R.string.networkfailure) : error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // A reply can arrive while the activity is closing; no dialog is shown then.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout in milliseconds, i.e. 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_DAY_KNOT, commonParams(), handler);
    }

    /**
     * 导购提交日志内容, 店长提交评分 (1 到 5 星).
     */
    private void commit() {
        RequestParams params = commonParams();
        if (review) {
            // Fewer than 1 star means none was chosen; the score sent is the rating cut to a whole
            // number, so 3.5 would go as 3.
            if (rating.getRating() < 1) {
                T.showShort(this, "请选择评分");
                return;
            }
            params.put("score", "" + (int) rating.getRating());
        } else {
            // Whitespace alone counts as empty, and the trimmed text is what gets sent.
            if (input_text.getText().toString().trim().equals("")) {
                T.showShort(this, "请填写工作内容");
                return;
            }
            params.put("content", input_text.getText().toString().trim());
        }
        final ProgressDialog dialog = new ProgressDialog(this);
        // The user cannot dismiss it; onFinish closes it after both success and failure.
        dialog.setCancelable(false);
        dialog.setMessage("正在提交数据...");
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
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    T.showShort(DailyRecord.this, "提交成功");
                    // Tells a caller that started this screen for a result that the submit went
                    // through.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(DailyRecord.this);
                alert.setMessage(error.getMessage() == null ? getString(R.string.networkfailure) : error.getMessage());
                // Only an OK button: the screen stays open, so the input can be changed and sent
                // again.
                alert.setPositiveButton("确定", null);
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        // Scoring and writing go to different endpoints with the same base fields, plus score or
        // content.
        client.post(review ? API.SAV_DAY_KNOT_SCORE : API.SAV_DAY_KNOT, params, handler);
    }
}
