/*
 * Runs one of two balance operations for the selected company: buying NAME2 units with a NAME1
 * balance when ACTION is 0, or converting a NAME2 balance into NAME1 otherwise. onCreate reads the
 * intent extras and the stored company identifiers, then dataInit posts to the ratio/balance
 * endpoint. On success, viewInit stores ratio and balance and sets up the labels. The text watcher
 * checks each typed quantity against ratio and balance to enable the button, and a click calls
 * dataUpload, which posts the exchange and closes the screen with RESULT_OK on success. The
 * params, handler and client fields are rebuilt for each request.
 */
package com.lanvavex.shoppingguide.Me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class BuyOrConvert extends AppCompatActivity {

    private TextView title, hint_balance, hint_boc, hint_msg, value_balance;
    private EditText value_boc;
    private LinearLayout content;
    private AVLoadingIndicatorView indicator;
    private ImageView back;
    private Button doBoC;
    private RelativeLayout root;

    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private RequestParams params;
    /**
     * Last quantity parsed from value_boc, or 0 when the input is empty or zero; the button
     * listener reads this field when it is clicked.
     */
    private long amount;
    /**
     * Both are filled by viewInit from the server reply and stay 0 until that reply arrives.
     */
    private double balance;
    private int ratio, ACTION;

    private String TITLE, NAME1, NAME2;
    private String deptcode, clientcode, clientoperaterid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_buyorconvert);
        SysApplication.getInstance().addActivity(this);
        // 0 selects buy mode; any other value takes the convert paths in the watcher and upload,
        // while viewInit sets labels only for 0 and 1.
        ACTION = getIntent().getIntExtra("ACTION", 0);
        TITLE = getIntent().getStringExtra("TITLE");
        NAME1 = getIntent().getStringExtra("NAME1");
        NAME2 = getIntent().getStringExtra("NAME2");
        // Company identifiers from the local store; every request in this screen sends them.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        content = (LinearLayout) findViewById(R.id.content);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        root = (RelativeLayout) findViewById(R.id.root);
        hint_balance = (TextView) findViewById(R.id.hint_balance);
        hint_boc = (TextView) findViewById(R.id.hint_boc);
        hint_msg = (TextView) findViewById(R.id.hint_msg);
        value_balance = (TextView) findViewById(R.id.value_balance);
        value_boc = (EditText) findViewById(R.id.value_boc);
        doBoC = (Button) findViewById(R.id.doBoc);
        // The views must be looked up before these calls use them; dataInit runs last so the
        // request starts after the listeners are attached.
        toolbarInit();
        controllerInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        title.setText(TITLE);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void controllerInit() {
        // Touching the background hides the keyboard and drops focus; returning false leaves the
        // touch unconsumed.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                value_boc.clearFocus();
                return false;
            }
        });
        value_boc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The empty check comes first so an empty string is never parsed; an empty or zero
                // quantity disables the button.
                if (s.toString().equals("") || Long.parseLong(s.toString()) == 0) {
                    amount = 0;
                    if (ACTION == 0) {
                        doBoC.setEnabled(false);
                        doBoC.setText("购买数量未填写");
                    } else {
                        doBoC.setEnabled(false);
                        doBoC.setText("兑换数量未填写");
                    }
                } else {
                    amount = Long.parseLong(s.toString());
                    if (ACTION == 0) {
                        // Buy mode needs a whole multiple of ratio, e.g. ratio 10: 25 is refused,
                        // 30 costs 3 NAME1; balance 2.5 allows at most 2.5*10 = 25, so 30 would
                        // show insufficient balance.
                        if (amount%ratio == 0) {
                            if (balance*ratio >= amount) {
                                doBoC.setEnabled(true);
                                doBoC.setText("\n即将花费" + amount/ratio + NAME1 + "购买" + amount + NAME2 + "...\n\n点击确认购买\n");
                                // The listener is attached again on every valid edit and reads the
                                // amount field when clicked, so it uses the latest quantity.
                                doBoC.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dataUpload(amount);
                                    }
                                });
                            } else {
                                doBoC.setEnabled(false);
                                doBoC.setText(NAME1 + "余额不足");
                            }
                        } else {
                            doBoC.setEnabled(false);
                            doBoC.setText("购买数量必须为" + ratio + "的整数倍");
                        }

                    } else {
                        // Convert mode costs amount*ratio NAME2, e.g. ratio 100 and amount 3 need
                        // a balance of at least 300.
                        if (amount*ratio <= balance) {
                            doBoC.setEnabled(true);
                            doBoC.setText("\n即将花费" + amount*ratio + NAME2 + "兑换" + amount + NAME1 + "...\n\n点击确认兑换\n");
                            doBoC.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dataUpload(amount);
                                }
                            });
                        } else {
                            doBoC.setEnabled(false);
                            doBoC.setText(NAME2 + "余额不足");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void dataInit() {
        // Common params plus the company identifiers; type is "1" for buy and "2" for convert.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", ACTION==0?"1":"2");

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The form stays hidden until a reply with Ret_flag "1" makes it visible, so it
                // stays hidden after a failed load.
                content.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success; the first element of Ret_data holds the ratio and
                // ava values used by viewInit.
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    BuyOrConvert.this.content.setVisibility(View.VISIBLE);
                    JsonParser parser = new JsonParser();
                    JsonObject json = (JsonObject) parser.parse(content);
                    viewInit(json.get("Ret_data").getAsJsonArray().get(0).getAsJsonObject());
                } else {
                    // A server-reported error is wrapped in a Throwable carrying the decoded
                    // Ret_msg and routed through onFailure, so it shows as a toast like network
                    // errors.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(BuyOrConvert.this, error.getMessage());
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout in milliseconds (20 seconds).
        client.setTimeout(20000);
        client.post(API.Get_Opera_Balance_Ratio, params, handler);
    }

    private void dataUpload(long amount) {
        // Disabled for the duration of the request so it cannot be submitted twice; onFinish turns
        // it back on.
        doBoC.setEnabled(false);
        final ProgressDialog progress = new ProgressDialog(BuyOrConvert.this);
        // Not cancelable, so the user cannot dismiss it while the request runs.
        progress.setCancelable(false);
        progress.setMessage(ACTION==0?"正在购买...":"正在兑换...");
        params = D.getCommonParams(BuyOrConvert.this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", ACTION==0?"1":"2");
        // val is the amount being spent: buy sends amount/ratio NAME1 (30/10 = 3), convert sends
        // ratio*amount NAME2 (100*3 = 300).
        params.put("val", ACTION==0?String.valueOf(amount/ratio):String.valueOf(ratio*amount));
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
                // Runs after both success and failure.
                doBoC.setEnabled(true);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    T.showLong(BuyOrConvert.this, ACTION==0?NAME2+"购买成功":NAME1+"兑换成功");
                    // Tells the calling screen the exchange went through before this screen
                    // closes.
                    BuyOrConvert.this.setResult(RESULT_OK);
                    BuyOrConvert.this.finish();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(BuyOrConvert.this, error.getMessage());
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_OPERA_BALANCE_EX_CHANGE, params, handler);
    }

    private void viewInit(JsonObject data) {
        this.ratio = data.get("ratio").getAsInt();
        this.balance = data.get("ava").getAsDouble();
        value_balance.setText(String.valueOf(balance));
        // A zero balance blocks typing a quantity.
        value_boc.setEnabled(balance!=0);
        if (ACTION == 0) {
            hint_balance.setText(NAME1+ "可用余额");
            hint_boc.setText(NAME2 + "购买数量");
            hint_msg.setText("1"+NAME1+"可购买"+ratio+NAME2);
            value_boc.setHint("请输入购买数量...");
            doBoC.setText(balance==0?NAME1+"余额不足":"购买数量未填写");
            // A ratio of 0 means buying is not open: input is disabled and the button text and
            // hint are overridden.
            if (ratio == 0){
                //购买功能未开放
                value_boc.setEnabled(false);
                doBoC.setText("购买功能未开放");
                hint_msg.setText("暂时无法购买"+NAME2);
            } else {
                doBoC.setText(balance==0?NAME1+"余额不足":"购买数量未填写");
            }
        } else if (ACTION == 1) {
            hint_balance.setText(NAME2+"可用余额");
            hint_boc.setText(NAME1+"兑换数量");
            // Hint reads as ratio NAME2 converting to one NAME1, matching the amount*ratio cost
            // used in the watcher.
            hint_msg.setText(ratio+NAME2+"可兑换1"+NAME1);
            value_boc.setHint("请输入兑换数量...");
            if (ratio == 0){
                //兑换功能未开放
                value_boc.setEnabled(false);
                doBoC.setText("兑换功能未开放");
                hint_msg.setText(NAME2+"暂时无法兑换为"+NAME1);
            } else {
                doBoC.setText(balance==0?NAME2+"余额不足":"兑换数量未填写");
            }
        }
    }
}
