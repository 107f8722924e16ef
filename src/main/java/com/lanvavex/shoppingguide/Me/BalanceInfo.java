/*
 * Shows a balance screen that fetches a total and a frozen amount from the server and puts them in
 * two tiles, with two action tiles below. The TYPE extra picks one of two modes: 0 asks for the
 * "money" balance and uses the top-up and withdraw labels, while any other value asks for "gold"
 * and uses the buy and exchange labels. onCreate binds the views, then sets up the toolbar, the
 * click handlers and the request, in that order. dataInit posts the request, and its handler
 * switches between the loading indicator and the content before viewInit fills in the numbers.
 * Child screens started for a result can trigger a reload or open withdrawal through
 * onActivityResult.
 */
package com.lanvavex.shoppingguide.Me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide_new.activities.shiming.ShiMingActivity;
import com.lanvavex.shoppingguide_new.activities.tixian.TiXianActivity;
import com.lanvavex.shoppingguide_new.bean.ShiMingBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class BalanceInfo extends AppCompatActivity {

    private RelativeLayout layout_withdraw, layout_topup, layout_total, layout_unusable;
    private ImageView back;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private AVLoadingIndicatorView indicator;
    private TextView title, value_total, value_unusable, hint_topup, hint_withdraw;
    private LinearLayout content;
    /**
     * Comes from the "TYPE" extra. 0 selects money mode and any other value selects gold mode, for
     * the labels, the request type and what the action tiles do.
     */
    private int TYPE;
    private String TITLE;
    /**
     * Read once in onCreate from the stored "SelectedCompanyInfo" entry and sent with every
     * balance request, including reloads.
     */
    private String deptcode, clientcode, clientoperaterid;
    /**
     * This is null when the launching intent has no "shiminginfo" extra. The withdraw handler
     * checks for null before using it.
     */
    private ShiMingBean mShiMingBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_balanceinfo);
        SysApplication.getInstance().addActivity(this);

        // A missing extra gives the default 0, so the screen opens in money mode.
        TYPE = getIntent().getIntExtra("TYPE", 0);
        TITLE = getIntent().getStringExtra("TITLE");
        mShiMingBean = getIntent().getParcelableExtra("shiminginfo");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        content = (LinearLayout) findViewById(R.id.content);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        layout_total = (RelativeLayout) findViewById(R.id.layout_total);
        value_total = (TextView) findViewById(R.id.value_total);
        layout_unusable = (RelativeLayout) findViewById(R.id.layout_unusable);
        value_unusable = (TextView) findViewById(R.id.value_unsuable);
        layout_topup = (RelativeLayout) findViewById(R.id.topup);
        hint_topup = (TextView) findViewById(R.id.hint3);
        layout_withdraw = (RelativeLayout) findViewById(R.id.withdraw);
        hint_withdraw = (TextView) findViewById(R.id.hint4);

        // The views must be looked up before these calls because all three use the fields.
        // dataInit comes last and starts the first network load.
        toolbarInit();
        controllerInit();
        dataInit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so backing out of a child screen neither
        // reloads nor navigates.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 0 is the request code goBuyOrConvert uses, so a successful buy or exchange
                // refreshes the shown balances.
                case 0:
                    dataInit();
                    break;
                // A result on this code goes straight to the withdrawal screen without another
                // tap.
                case 2001:
                    goTiXianActivity();
                    break;
                case 2002:
                    dataInit();
                    break;
                default:
                    break;
            }
        }
    }

    private void goTiXianActivity() {
        TiXianActivity.startActivityForResult(this);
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
        if(TYPE==0) {
            hint_topup.setText("充值");
            hint_withdraw.setText("提现");
        } else {
            hint_topup.setText("购买");
            hint_withdraw.setText("兑换");
        }
        layout_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tiles open BalanceDetail with the same B_TYPE. The total tile sends V_TYPE
                // 1 and the frozen tile sends 0.
                goBalanceDetail(TYPE, 1);
            }
        });
        layout_unusable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBalanceDetail(TYPE, 0);
            }
        });
        layout_topup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TYPE==0) {
                    T.showShort(BalanceInfo.this, "此功能尚未开放～");
                } else {
                    goBuyOrConvert(0);
                }
            }
        });
        layout_withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TYPE==0) {
                    // Withdrawal goes ahead only when the bean exists and its withdraw flag is
                    // exactly "1". A null bean or any other flag only shows a toast.
                    if (mShiMingBean == null || !"1".equals(mShiMingBean.getWithdrawflag())) {
                        T.showShort(BalanceInfo.this, "此功能尚未开放～");
                    } else {
                        // An id that is null or empty sends the user to ShiMingActivity with the
                        // bean first. Otherwise the withdrawal screen opens directly.
                        if(TextUtils.isEmpty(mShiMingBean.getId())) {
                            ShiMingActivity.startActivityForResult(BalanceInfo.this, mShiMingBean);
                        } else {
                            goTiXianActivity();
                        }
                    }
                } else {
                    goBuyOrConvert(1);
                }
            }
        });

    }

    /**
     * Each call replaces params, handler and client, so the reloads from onActivityResult reuse
     * this method unchanged.
     */
    private void dataInit() {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        // For example, TYPE 0 sends "money" and TYPE 2 sends "gold".
        params.put("type", (TYPE==0)?"money":"gold");

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The content stays hidden while loading. onFinish shows it again after both
                // success and failure.
                content.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                content.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only the first object in the Ret_data array is read, and it must hold the
                // balance and frozenbalance keys.
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject temp = (JsonObject)new JsonParser().parse(content);
                    viewInit(temp.get("Ret_data").getAsJsonArray().get(0).getAsJsonObject());
                } else {
                    // A Ret_flag other than "1" is passed to onFailure with the decoded Ret_msg,
                    // so the user sees the same fixed network toast as for a transport error.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(BalanceInfo.this, "您的网络开小差啦，检查一下吧～");
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is 20000 ms, which is 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_OPERA_BALANCE, params, handler);

    }

    private void viewInit(JsonObject data) {
        // Both values are shown through String.valueOf(double), so 12.5 displays as "12.5" and 10
        // displays as "10.0".
        double total = data.get("balance").getAsDouble();
        double unusable = data.get("frozenbalance").getAsDouble();

        value_total.setText(String.valueOf(total));
        value_unusable.setText(String.valueOf(unusable));
    }

    private void goBalanceDetail(int balancetype, int viewtype) {
        Intent intent = new Intent(BalanceInfo.this, BalanceDetail.class);
        intent.putExtra("B_TYPE", balancetype);
        intent.putExtra("V_TYPE", viewtype);
        startActivity(intent);
    }

    private void goBuyOrConvert(int i) {
        Intent intent = new Intent(BalanceInfo.this, BuyOrConvert.class);
        intent.putExtra("ACTION", i);
        // ACTION 0 goes with the buy title and 1 with the exchange title. NAME1 and NAME2 are
        // copied unchanged from this screen's own intent.
        intent.putExtra("TITLE", (i==0)?"购买":"兑换");
        intent.putExtra("NAME1", getIntent().getStringExtra("NAME1"));
        intent.putExtra("NAME2", getIntent().getStringExtra("NAME2"));
        // Request code 0 makes onActivityResult reload the balances after a RESULT_OK return.
        startActivityForResult(intent, 0);
    }

}
