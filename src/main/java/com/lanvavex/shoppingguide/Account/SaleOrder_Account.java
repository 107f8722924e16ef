/*
 * Settles a shop order on one screen. It reads the order and the member card from the intent,
 * fetches the card's balances and the enabled wallet channels, and lets the operator split
 * total_fnl across the profit and topups balances and one of WeChat or Alipay. When mResulttype is
 * 0, dataInit builds orderStr and str_list for a new order, which doAccount submits or turnFront
 * hands to the cashier desk. Any other mode pays the rest of the existing order TID through
 * doEndMoney. Every request method replaces the shared params, handler and client fields. For QR
 * payments, showCodeAlert polls the payment status once a second and blocks the back key while it
 * runs.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import fc.com.zxing.core.encode.BarcodeEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with SysApplication in onCreate and removes itself in onDestroy, so each
 * instance is tracked for exactly its lifetime.
 */
public class SaleOrder_Account extends AppCompatActivity {

    //工具栏控件
    private TextView text_title;
    private ImageView image_goBack;

    //主体控件
    private AVLoadingIndicatorView indicator;
    private ScrollView layout_content;

    private RelativeLayout layout_profit, layout_topups;
    private RelativeLayout layout_wechat, layout_alipay;
    private TextView text_finalpay, text_profit_left, text_topups_left;
    private CheckBox check_profit, check_topups;
    private CheckBox check_wechat, check_alipay;
    private TextView text_profit, text_topups;
    private TextView text_wechat, text_alipay;
    private EditText input_psw;
    private Button action_pay;
    private Button action_turn;

    //订单信息
    private double total_fnl;
    /**
     * TID names the existing order in the remainder flow and is sent both raw and inside strInit's
     * string; GUD_GUIDES is the first field of orderStr.
     */
    private String TID, GUD_GUIDES;
    /**
     * Passed through to D.priceFormat when each product's discounted price is written into
     * str_list.
     */
    private int scalePos, scaleType;
    /**
     * Product positions as decimal strings; dataInit tests contains(i+"") to set the ninth field
     * of that product's line.
     */
    private ArrayList<String> ACT_BIRTH;
    private String ACT_ACTID, ACT_DISID;
    /**
     * ACT_DISVL counts only above 1 (see dataInit and the ticketmoney params); ETC_SENDP is sent
     * as freight and subtracted from the order amount.
     */
    private double ACT_DISVL, ETC_SENDP;
    /**
     * Defaults to 10086 when the extra is missing; doAccount and turnFront send num only when the
     * value differs from that default.
     */
    private int ETC_ADDNO;
    private String GUD_REMARK;
    /**
     * 0 selects the new-order flow (dataInit, doAccount, turn button shown); any other value hides
     * the turn button and routes every submit to doEndMoney.
     */
    private int mResulttype;

    //账号信息
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private String VIP_CARDN;
    /**
     * Filled from the ssmoney and rebate keys of the payment-info reply; they cap topups and
     * profit, and a value of 0 or less disables the row.
     */
    private double PROFT_LEFT, TOPUP_LEFT;
    /**
     * Start true and are cleared only by viewInit; they gate the row clicks, not the checkbox
     * listeners.
     */
    private boolean ALLOW_PROFIT=true, ALLOW_TOPUPS=true;
    /**
     * Stay false until the payment-info reply sets them from a wechat or alipay value of 1; a
     * false flag hides the row and keeps its share out of alertAccount's scan choice.
     */
    private boolean ALLOW_WECHAT, ALLOW_ALIPAY;

    //请求参数
    private String orderStr;
    /**
     * Starts empty because dataInit appends to it with +=; it holds one line per product or gift,
     * with lines joined by {|}.
     */
    private String str_list="";
    private List<Map<String, Object>> DAT_PRODUCT;
    private List<Map<String, Object>> DAT_GIFTS;
    /**
     * The four shares of total_fnl. recheck recomputes them in this order (profit, topups, then a
     * wallet share), and canAccount requires them to add up to total_fnl.
     */
    private double profit=0;
    private double topups=0;
    private double wechat=0;
    private double alipay=0;
    //auth_code
    private String auth_code="";
    //支付方式
    private String type="account";

    //网路请求组件
    private AsyncHttpClient client;
    /**
     * Shared by every request method, each of which replaces them. The polling timer in
     * showCodeAlert posts whatever these fields hold at each tick.
     */
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    /**
     * Kept in fields so that the submit and poll handlers can cancel the timer and close the code
     * dialog from outside showCodeAlert.
     */
    private CountDownTimer finalTimer;
    private AlertDialog finalAlert;

    /**
     * Cleared while the QR dialog is open. It is set back to true on payment success, timer expiry
     * or cancel.
     */
    private boolean ALLOW_EXIT=true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // While a QR code is waiting for payment, back does nothing, so the poll is not cut off by
        // leaving the screen.
        if (ALLOW_EXIT) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleorder_account);
        SysApplication.getInstance().addActivity(this);

        //绑定工具栏控件
        text_title = (TextView)findViewById(R.id.text_title);
        image_goBack = (ImageView)findViewById(R.id.action_goBack);

        //绑定主体控件
        indicator = (AVLoadingIndicatorView)findViewById(R.id.indicator);
        layout_content = (ScrollView)findViewById(R.id.layout_content);
        layout_profit = (RelativeLayout)findViewById(R.id.layout_profit);
        layout_topups = (RelativeLayout)findViewById(R.id.layout_topup);
        layout_wechat = (RelativeLayout)findViewById(R.id.layout_wechat);
        layout_alipay = (RelativeLayout)findViewById(R.id.layout_alipay);
        text_finalpay = (TextView)findViewById(R.id.text_finalpay);
        text_profit_left = (TextView)findViewById(R.id.text_profit_left);
        text_topups_left = (TextView)findViewById(R.id.text_topup_left);
        check_profit = (CheckBox)findViewById(R.id.check_profit);
        check_topups = (CheckBox)findViewById(R.id.check_topup);
        check_wechat = (CheckBox)findViewById(R.id.check_wechat);
        check_alipay = (CheckBox)findViewById(R.id.check_alipay);
        text_profit = (TextView)findViewById(R.id.text_profit);
        text_topups = (TextView)findViewById(R.id.text_topup);
        text_wechat = (TextView)findViewById(R.id.text_wechat);
        text_alipay = (TextView)findViewById(R.id.text_alipay);
        action_pay = (Button)findViewById(R.id.action_pay);
        action_turn = (Button)findViewById(R.id.action_turn);
        input_psw = (EditText)findViewById(R.id.input_psw);

        //初始化订单信息
        DAT_PRODUCT = (List<Map<String, Object>>)getIntent().getSerializableExtra("DAT_PRODUCT");
        DAT_GIFTS = (List<Map<String, Object>>)getIntent().getSerializableExtra("DAT_GIFTS");
        GUD_GUIDES = getIntent().getStringExtra("GUD_GUIDES");
        GUD_REMARK = getIntent().getStringExtra("GUD_REMARK");
        ACT_BIRTH = getIntent().getStringArrayListExtra("ACT_BIRTH");
        ACT_ACTID = getIntent().getStringExtra("ACT_ACTID");
        ACT_DISID = getIntent().getStringExtra("ACT_DISID");
        // Missing number extras fall back to 0, so a missing total_fnl leaves nothing to pay.
        ACT_DISVL = getIntent().getDoubleExtra("ACT_DISVL", 0);
        ETC_SENDP = getIntent().getDoubleExtra("ETC_SENDP", 0);
        ETC_ADDNO = getIntent().getIntExtra("ETC_ADDNO", 10086);
        VIP_CARDN = getIntent().getStringExtra("VIP_CARDN");
        scalePos = getIntent().getIntExtra("scalePos", 0);
        scaleType = getIntent().getIntExtra("scaleType", 0);
        total_fnl = getIntent().getDoubleExtra("total_fnl", 0);
        mResulttype = getIntent().getIntExtra("RESULTTYPE", 0);
        TID = getIntent().getStringExtra("TID");

        // Company and operator codes come from the SelectedCompanyInfo store and go into every
        // request this screen makes.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        toolInit();
        attrInit();

        if (mResulttype == 0) {
            dataInit();
        } else {
            action_turn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                auth_code = data.getStringExtra("DATA");
                if (mResulttype == 0) {
                    doAccount();
                } else {
                    doEndMoney();
                }
            }
        }
    }

    //初始化工具栏
    private void toolInit() {
        text_title.setText("收银台");
        image_goBack.setVisibility(View.VISIBLE);
        image_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //初始化网路请求 & 数据
    private void attrInit() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", VIP_CARDN);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                layout_content.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Only a Ret_flag of "1" counts as success; any other value goes to onFailure.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    JsonParser parser = new JsonParser();
                    JsonObject o = parser.parse(content).getAsJsonObject();
                    JsonArray json_pay = o.get("Pay_msg").getAsJsonArray();
                    // Only the first element of Pay_msg is read; an empty array would throw here.
                    JsonObject event_pay = json_pay.get(0).getAsJsonObject();

                    TOPUP_LEFT = event_pay.get("ssmoney").getAsDouble();
                    PROFT_LEFT = event_pay.get("rebate").getAsDouble();
                    ALLOW_ALIPAY = event_pay.get("alipay").getAsInt()==1;
                    ALLOW_WECHAT = event_pay.get("wechat").getAsInt()==1;

                    viewInit();
                } else {
                    // Passing a null error makes onFailure show the server's Ret_msg text instead
                    // of an exception message, with the same retry or exit choice.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                alert.setCancelable(false);
                if (error == null) {
                    alert.setMessage(content);
                } else {
                    alert.setMessage(error.getLocalizedMessage());
                }
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        attrInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // No dialog is shown once the activity is finishing, so nothing is attached to a
                // closing window.
                if (!SaleOrder_Account.this.isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the content comes back either way.
                indicator.setVisibility(View.GONE);
                layout_content.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_PAYMENT_INFO, params, handler);
    }

    //初始化订单数据
    private void dataInit() {
        int t = 0;
        double original = 0;
        for (int i = 0; i < DAT_PRODUCT.size(); i++) {
            Map<String,Object> v = DAT_PRODUCT.get(i);
            // Fields are code (through D.decode), warecode, colorcode, size, amount, retailprice,
            // retailprice times discount formatted with scalePos and scaleType, and discount times
            // ten formatted with (2,1) then divided by ten. Then come the ACT_BIRTH flag and the
            // enter flag, and {|} ends the line.
            str_list += D.decode(v.get("code")+"")+"|"+
                    v.get("warecode")+"|"+
                    v.get("colorcode")+"|"+
                    v.get("size")+"|"+
                    v.get("amount")+"|"+
                    v.get("retailprice")+"|"+
                    D.priceFormat(scalePos,scaleType,(double)v.get("retailprice")*(double)v.get("discount"))+"|"+
                    D.priceFormat(2, 1, (double)v.get("discount")*10)/10.0+"|"+
                    D.boolFix(ACT_BIRTH.contains(i+""))+"|"+
                    D.boolFix((boolean) v.get("enter"))+
                    "{|}";

            // Example: products with amount 2 at 50.0 and amount 1 at 30.0 give t = 3 and original
            // = 130.0.
            t+=(int)v.get("amount");
            original+=(int)v.get("amount")*(double) v.get("retailprice");
        }

        // Each gift counts as one unit with a fixed amount of "1" and flags 0|0. retailprice goes
        // through a string to a double, so any stored number type works.
        for (int i = 0; i < DAT_GIFTS.size();i++) {
            Map<String,Object> v = DAT_GIFTS.get(i);
            str_list += v.get("Specification")+"|"+
                    v.get("warecode")+"|"+
                    v.get("colorcode")+"|"+
                    v.get("size")+"|"+
                    "1|"+
                    Double.parseDouble(v.get("retailprice")+"")+"|"+
                    v.get("currentprice")+"|"+ v.get("dis")+"|0|0"+
                    "{|}";
            t++;
            original += Double.parseDouble(v.get("retailprice")+"");
        }

        // Fields are guide, item count, list total, amount, list total minus amount, activity id
        // and remark. The voucher value counts only when above 1, as in ticketmoney. Example:
        // total_fnl 90, ACT_DISVL 10, ETC_SENDP 5 and original 120 give amount 90+10-5 = 95 and
        // 120-(90+10)+5 = 25.
        orderStr = GUD_GUIDES+"|"+t+"|"+original+"|"+(total_fnl+(ACT_DISVL>1?ACT_DISVL:0)-ETC_SENDP)+"|"+
                D.priceFormat(2,1,original-(total_fnl+(ACT_DISVL>1?ACT_DISVL:0))+ETC_SENDP)+"|"
                +ACT_ACTID+"|"+GUD_REMARK;
        // After both loops str_list ends in a trailing {|}, which is passed to D.endFix together
        // with that separator.
        str_list = D.endFix(str_list, "{|}");

    }

    //初始化视图
    private void viewInit() {
        if (VIP_CARDN==null || VIP_CARDN.equals("")) {
            layout_profit.setVisibility(View.GONE);
            layout_topups.setVisibility(View.GONE);
        }
        if (!ALLOW_WECHAT) {
            layout_wechat.setVisibility(View.GONE);
        }
        if (!ALLOW_ALIPAY) {
            layout_alipay.setVisibility(View.GONE);
        }
        text_finalpay.setText("¥ "+D.priceFormat(0,0,total_fnl));
        text_profit_left.setText("余额：¥ "+PROFT_LEFT);
        text_topups_left.setText("余额：¥ "+TOPUP_LEFT);
        if (PROFT_LEFT <= 0) {
            text_profit.setVisibility(View.VISIBLE);
            text_profit.setText("不可用");
            text_profit.setTextColor(getResources().getColor(R.color.grey_600));
            ALLOW_PROFIT = false;
        }
        if (TOPUP_LEFT <= 0) {
            text_topups.setVisibility(View.VISIBLE);
            text_topups.setText("不可用");
            text_topups.setTextColor(getResources().getColor(R.color.grey_600));
            ALLOW_TOPUPS = false;
        }
        controller_Common();
    }

    //通用 控制转换器
    private void controller_Common() {
        layout_profit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ALLOW_PROFIT) {
                    check_profit.setChecked(!check_profit.isChecked());
                }
            }
        });

        layout_topups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ALLOW_TOPUPS) {
                    check_topups.setChecked(!check_topups.isChecked());
                }
            }
        });

        layout_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ALLOW_WECHAT) {
                    check_wechat.setChecked(!check_wechat.isChecked());
                    // Both wallet shares take total_fnl-profit-topups, so leaving both checked
                    // would count the rest twice and canAccount would never pass. Checking one
                    // unchecks the other.
                    if (check_wechat.isChecked()) {
                        check_alipay.setChecked(false);
                    }
                }
            }
        });

        layout_alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ALLOW_ALIPAY) {
                    check_alipay.setChecked(!check_alipay.isChecked());
                    if (check_alipay.isChecked()) {
                        check_wechat.setChecked(false);
                    }
                }
            }
        });

        check_profit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // profit takes the smaller of the total and the balance. Example: total_fnl
                    // 100 and PROFT_LEFT 30 give profit 30.
                    if (total_fnl <= PROFT_LEFT) {
                        profit = total_fnl;
                    } else {
                        profit = PROFT_LEFT;
                    }
                } else {
                    profit = 0;
                }

                updateProfit();
                recheck();
            }
        });

        check_topups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // topups covers what profit leaves, capped by the balance. Example: total 100,
                    // profit 30 and TOPUP_LEFT 50 give topups 50, which leaves 20 for a wallet.
                    if (total_fnl-profit <= TOPUP_LEFT) {
                        topups = total_fnl-profit;
                    } else {
                        topups = TOPUP_LEFT;
                    }
                } else {
                    topups = 0;
                    // Unchecking stored value hides the password field in updateTopups, so the
                    // keyboard is closed here too.
                    A.hideKeyboard(input_psw);
                }

                updateTopups();
                recheck();
            }
        });

        check_wechat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // A wallet always takes whatever remains after profit and topups; it has no
                    // balance limit.
                    wechat = total_fnl-profit-topups;
                } else {
                    wechat = 0;
                }

                updateWechat();
                recheck();
            }
        });

        check_alipay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    alipay = total_fnl-profit-topups;
                } else {
                    alipay = 0;
                }

                updateAlipay();
                recheck();
            }
        });

        input_psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Typing the password can satisfy canAccount's non-empty rule; the pay button is
                // enabled exactly when the turn button is disabled.
                action_pay.setEnabled(canAccount());
                action_turn.setEnabled(!canAccount());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Touching the scroll area closes the keyboard and moves focus to the root. Returning
        // false lets the scroll view still handle the touch.
        layout_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                A.hideKeyboard(view);
                findViewById(R.id.layout_root).requestFocus();
                return false;
            }
        });

        action_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_root).requestFocus();
                // checkPsw verifies the password only when stored value is used; otherwise it goes
                // straight to alertAccount.
                checkPsw(input_psw.getText().toString());
            }
        });

        action_turn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.layout_root).requestFocus();
                turnFront();
            }
        });
    }

    //各种改变引起的更新
    private void updateProfit() {
        text_profit.setText("- ¥ "+D.priceFormat(0,0,profit));
        text_profit.setTextColor(getResources().getColor(R.color.colorAccent));
        text_profit.setVisibility(profit<=0?View.GONE:View.VISIBLE);
        action_pay.setEnabled(canAccount());
        action_turn.setEnabled(!canAccount());
        check_profit.setChecked(profit>0);
    }
    private void updateTopups() {
        text_topups.setText("- ¥ "+D.priceFormat(0,0,topups));
        text_topups.setTextColor(getResources().getColor(R.color.colorAccent));
        text_topups.setVisibility(topups<=0?View.GONE:View.VISIBLE);
        action_pay.setEnabled(canAccount());
        action_turn.setEnabled(!canAccount());
        check_topups.setChecked(topups>0);
        // The password field appears only while a stored-value share is in use, matching
        // canAccount's rule.
        input_psw.setVisibility(topups>0&&check_topups.isChecked()?View.VISIBLE:View.GONE);
    }
    private void updateWechat() {
        text_wechat.setText("- ¥ "+D.priceFormat(0,0,wechat));
        text_wechat.setTextColor(getResources().getColor(R.color.colorAccent));
        text_wechat.setVisibility(wechat<=0?View.GONE:View.VISIBLE);
        action_pay.setEnabled(canAccount());
        action_turn.setEnabled(!canAccount());
        check_wechat.setChecked(wechat>0);
    }
    private void updateAlipay() {
        text_alipay.setText("- ¥ "+D.priceFormat(0,0,alipay));
        text_alipay.setTextColor(getResources().getColor(R.color.colorAccent));
        text_alipay.setVisibility(alipay<=0?View.GONE:View.VISIBLE);
        action_pay.setEnabled(canAccount());
        action_turn.setEnabled(!canAccount());
        check_alipay.setChecked(alipay>0);
    }

    /**
     * Recomputes in priority order, so later shares see the earlier ones. Example: total 100,
     * PROFT_LEFT 30 and a TOPUP_LEFT of 200, with both boxes checked, give profit 30 and topups
     * 70. Unchecking profit then gives profit 0 and topups 100.
     */
    private void recheck() {
        if (check_profit.isChecked()) {
            if (total_fnl <= PROFT_LEFT) {
                profit = total_fnl;
            } else {
                profit = PROFT_LEFT;
            }
        } else {
            profit = 0;
        }

        if (check_topups.isChecked()) {
            if (total_fnl-profit <= TOPUP_LEFT) {
                topups = total_fnl-profit;
            } else {
                topups = TOPUP_LEFT;
            }
        } else {
            topups = 0;
        }

        if (check_wechat.isChecked()) {
            wechat = total_fnl-profit-topups;
        } else {
            wechat = 0;
        }

        if (check_alipay.isChecked()) {
            alipay = total_fnl-profit-topups;
        } else {
            alipay = 0;
        }

        // The labels and boxes are updated only after all four values are final, so no setChecked
        // inside them sees a half-updated split.
        updateProfit();
        updateTopups();
        updateWechat();
        updateAlipay();
    }

    //校验储值卡密码
    private void checkPsw(String psw) {
        final ProgressDialog progress = new ProgressDialog(SaleOrder_Account.this);
        progress.setCancelable(false);
        progress.setMessage("正在验证储值卡密码...");
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", VIP_CARDN);
        params.put("pwd", psw);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    alertAccount();
                } else {
                    // A rejected password reuses the network-failure path, so both show the same
                    // message.
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                alert.setCancelable(false);
                alert.setMessage("储值卡密码错误！");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Waits 200 ms after the dialog is dismissed, then clears and refocuses
                        // the field and opens the keyboard for another try.
                        new CountDownTimer(200, 200) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                input_psw.setText("");
                                input_psw.requestFocus();
                                A.showKeyboard(input_psw);
                            }
                        }.start();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(10000);
        if (check_topups.isChecked() && topups > 0) {
            client.post(API.CHECK_PET_CARD_PWD, params, handler);
        } else {
            alertAccount();
        }
    }

    //将消费订单转到收银台
    private void turnFront() {
        final ProgressDialog progress = new ProgressDialog(SaleOrder_Account.this);
        progress.setCancelable(false);
        progress.setMessage("正在将订单转至收银台...");
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", VIP_CARDN);
        params.put("str", orderStr);
        params.put("str_list", str_list);
        // Uses the same above-1 rule for the voucher as the amount in orderStr, so the two agree.
        params.put("ticketmoney", ACT_DISVL>1?ACT_DISVL+"":"0");
        params.put("ticket", ACT_DISID);
        params.put("freight", ETC_SENDP+"");
        // num is sent only when the ETC_ADDNO extra was given with a value other than the default.
        if (ETC_ADDNO != 10086) {
            params.put("num", ETC_ADDNO+"");
        }

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                    alert.setMessage("转入收银台成功，请提醒收银员及时处理！");
                    alert.setCancelable(false);
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);

        AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
        alert.setMessage("您确定要将本订单转到收银台吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                client.post(API.TURN_CASHIER_DESK, params, handler);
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



    //支付提示
    private void alertAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
        if ((ALLOW_WECHAT && wechat!=0) || (ALLOW_ALIPAY && alipay!=0)) {
            final CharSequence[] items = {"我扫客户","客户扫我"};
            alert.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // If both boxes were checked, the later assignment (Alipay) would win; the
                        // row clicks keep them exclusive.
                        if (check_wechat.isChecked())
                            type = "wechatscan";
                        if (check_alipay.isChecked())
                            type = "alipayscan";
                        goScanActivity();
                    } else {
                        if (check_wechat.isChecked())
                            type = "wechatQRCode";
                        if (check_alipay.isChecked())
                            type = "alipayQRCode";
                        if (mResulttype == 0) {
                            doAccount();
                        } else {
                            doEndMoney();
                        }
                    }
                }
            });

            if (!isFinishing()) {
                alert.show();
            }
        } else {
            // Reset to account here so that a wallet type from an earlier attempt is not sent with
            // a balance-only payment.
            type = "account";
            alert.setMessage("您确认要结账吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mResulttype==0)
                        doAccount();
                    else
                        doEndMoney();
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
    }


    /**
     * Request code 0 is the one onActivityResult checks for the returned DATA.
     */
    private void goScanActivity() {
        Intent intent = new Intent(SaleOrder_Account.this, CodeScanner.class);
        intent.putExtra("TYPE", 0);
        startActivityForResult(intent, 0);
    }

    /**
     * Renders qrdata as a 1024x1024 QR image in a dialog that cannot be cancelled by touch. A
     * ten-minute timer polls CHECK_PAYMENT_CASE with the vid and shows the seconds left. A
     * Ret_flag of "1" stops the timer, closes the dialog and offers a success dialog that returns
     * RESULT_OK.
     */
    private void showCodeAlert(String qrdata, final String id) {
        View view = LayoutInflater.from(this).inflate(R.layout.account_saleorder_account_alert, null);
        final ImageView code = (ImageView)view.findViewById(R.id.code);
        final TextView time = (TextView)view.findViewById(R.id.time);


        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        BarcodeEncoder encoder = new BarcodeEncoder(qrdata, BarcodeFormat.QR_CODE, 1024, 1024);
        Bitmap bitmap = null;

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vid", id);

        final Bitmap codeBitmap = bitmap;
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Any other reply is ignored, so polling simply continues on the next tick.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    if (codeBitmap!=null) {
                        codeBitmap.recycle();
                    }
                    if (finalAlert != null)
                        finalAlert.dismiss();
                    if (finalTimer != null)
                        finalTimer.cancel();
                    ALLOW_EXIT = true;

                    AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                    alert.setCancelable(false);
                    alert.setMessage("支付成功。");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
            }
        };


        try {
            bitmap = encoder.encodeAsBitmap();
            code.setImageBitmap(bitmap);
        }catch (Exception e) {

        }

        final Bitmap codeBitmap1 = bitmap;
        // 600000 ms with 1000 ms ticks gives up to 600 polls over ten minutes; l/1000 turns 599000
        // into "599秒".
        finalTimer = new CountDownTimer(600000, 1000) {
            @Override
            public void onTick(long l) {
                time.setText(l/1000+"秒");
                // Each tick posts the params and handler fields as they are at that moment.
                client = new AsyncHttpClient();
                client.setSSLSocketFactory(D.getSSLSocketFactory());
                client.post(API.CHECK_PAYMENT_CASE, params, handler);
            }

            @Override
            public void onFinish() {
                if (finalAlert != null)
                    finalAlert.dismiss();
                ALLOW_EXIT = true;
                if (codeBitmap1!=null) {
                    codeBitmap1.recycle();
                }
            }
        };

        alert.setCancelable(false);
        alert.setView(view);
        // Refresh stops this poll and resubmits in the current mode with the same type, which
        // requests a new code and a new dialog.
        alert.setPositiveButton("刷新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finalTimer.cancel();
                if (codeBitmap1!=null) {
                    codeBitmap1.recycle();
                }
                if (mResulttype == 0) {
                    doAccount();
                } else {
                    doEndMoney();
                }
            }
        });
        // Cancel stops the poll and allows back again; the payment is not submitted again.
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ALLOW_EXIT = true;
                finalTimer.cancel();
                if (codeBitmap1!=null) {
                    codeBitmap1.recycle();
                }
            }
        });
        finalAlert = alert.create();
        finalAlert.show();
        finalTimer.start();
        // Back stays blocked from here until success, expiry or cancel sets ALLOW_EXIT again.
        ALLOW_EXIT = false;
    }



    //策划订单状态
    private String strInit() {



        orderStr = "tid:" + TID + "|ssmoney:" + topups + "|rebate:" + profit +"|vipcardid:"+VIP_CARDN+"|inputman:"+clientoperaterid;

        return orderStr;
    }

    //支付尾款
    private void doEndMoney() {
        final ProgressDialog progress = new ProgressDialog(SaleOrder_Account.this);
        progress.setCancelable(false);
        String c = "正在结账...";
        // Only the two QR types change the progress text; every other type keeps the default
        // checkout text.
        switch (type) {
            case "wechatQRCode":
                c = "正在获取微信付款码...";
                break;
            case "alipayQRCode":
                c = "正在获取支付宝付款码...";
                break;
        }
        progress.setMessage(c);
         params = D.getCommonParams(getApplicationContext());
         params.put("deptcode", deptcode);
         params.put("clientcode", clientcode);
         params.put("clientoperaterid", clientoperaterid);
         params.put("vipcardid", VIP_CARDN);
         params.put("str", strInit());
         params.put("tid", TID);
         params.put("type", type);
        // At most one wallet share is nonzero, so the sum is that share. Example: total 100 with
        // topups 70 and WeChat checked sends "30.0".
        params.put("money", (alipay+wechat)+"");
         params.put("auth_code", auth_code);
         handler = new AsyncHttpResponseHandler() {
             @Override
             public void onStart() {
                 super.onStart();
                 progress.show();
             }

             @Override
             public void onSuccess(String content) {
                 super.onSuccess(content);

                 if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                     Log.i("success", D.decode(D.getSingleKey(content, "Ret_msg")));
                     // Stops any poll left from an earlier code dialog before the result is
                     // handled.
                     if (finalTimer != null)
                         finalTimer.cancel();

                     if (!type.equals("wechatQRCode") && !type.equals("alipayQRCode")) {
                         AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                         alert.setCancelable(false);
                         alert.setMessage("支付成功。");
                         alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 dialog.dismiss();
                                 setResult(RESULT_OK);
                                 finish();
                             }
                         });
                         if (!isFinishing()) {
                             alert.show();
                         }
                     } else {
                         JsonParser parser = new JsonParser();
                         JsonObject o = (JsonObject)parser.parse(content);
                         showCodeAlert(o.get("Pay_msg").getAsString(), o.get("VID").getAsString());
                     }
                 } else {
                     // A rejected payment leaves the screen open with the checklist, so the
                     // operator can change the split and pay again.
                     AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                     alert.setCancelable(false);
                     alert.setTitle("支付失败：");
                     alert.setMessage("1、检查二维码是否正确；\n2、检查顾客是否扣款成功；\n3、检查店铺支付配置是否正确设置；\n4、检查您的网络通信是否正常。\n\n若非以上问题请及时联系我们。");
                     alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                         }
                     });
                     if (!isFinishing()) {
                         alert.show();
                     }
                 }
                 super.onSuccess(content);
             }

             // After a network failure the server outcome is unknown, so the dialog asks the
             // operator to check whether the payment went through rather than retrying by itself.
             @Override
             public void onFailure(Throwable error) {
                 super.onFailure(error);
                 AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                 alert.setCancelable(false);
                 alert.setTitle("网络异常");
                 alert.setIcon(getResources().getDrawable(R.drawable.failed));
                 alert.setMessage("您的网络存在异常，请认真核查付款是否成功！\n\n支付成功请手动退出该界面；\n支付失败请重新支付。");
                 alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                 if (!isFinishing()) {
                     alert.show();
                 }
             }

             @Override
             public void onFinish() {
                 super.onFinish();
                 progress.dismiss();
             }
         };

         client = new AsyncHttpClient();
         client.setSSLSocketFactory(D.getSSLSocketFactory());
         client.setTimeout(120000);
         client.post(API.GET_PAY_TAIL_MONEY, params, handler);
    }

    //结账
    private void doAccount() {
        final ProgressDialog progress = new ProgressDialog(SaleOrder_Account.this);
        progress.setCancelable(false);
        String c = "正在结账...";
        switch (type) {
            case "wechatQRCode":
                c = "正在获取微信付款码...";
                break;
            case "alipayQRCode":
                c = "正在获取支付宝付款码...";
                break;
        }
        progress.setMessage(c);
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", VIP_CARDN);
        params.put("str", orderStr);
        params.put("str_list", str_list);
        // The shares go out under the same keys the payment-info reply uses: ssmoney for topups
        // and rebate for profit.
        params.put("ssmoney", topups+"");
        params.put("rebate", profit+"");
        params.put("type", type);
        params.put("alipay", alipay+"");
        params.put("wechat", wechat+"");
        params.put("ticketmoney", ACT_DISVL>1?ACT_DISVL+"":"0");
        params.put("ticket", ACT_DISID);
        params.put("auth_code", auth_code);
        params.put("freight", ETC_SENDP+"");
        if (ETC_ADDNO != 10086) {
            params.put("num", ETC_ADDNO+"");
        }

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    if (finalTimer != null)
                        finalTimer.cancel();

                    if (!type.equals("wechatQRCode") && !type.equals("alipayQRCode")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                        alert.setCancelable(false);
                        alert.setMessage("支付成功。");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        if (!isFinishing()) {
                            alert.show();
                        }
                    } else {
                        JsonParser parser = new JsonParser();
                        JsonObject o = (JsonObject) parser.parse(content);
                        showCodeAlert(o.get("Pay_msg").getAsString(), o.get("VID").getAsString());
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                    alert.setCancelable(false);
                    alert.setTitle("支付失败：");
                    alert.setMessage("1、检查二维码是否正确；\n2、检查顾客是否扣款成功；\n3、检查店铺支付配置是否正确设置；\n4、检查您的网络通信是否正常。\n\n若非以上问题请及时联系我们。");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
                super.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_Account.this);
                alert.setCancelable(false);
                alert.setTitle("网络异常");
                alert.setIcon(getResources().getDrawable(R.drawable.failed));
                alert.setMessage("您的网络存在异常，请认真核查付款是否成功！\n\n支付成功请手动退出该界面；\n支付失败请重新支付。");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(120000);
        client.post(API.GET_PAYMENT_CONFIRM, params, handler);
    }

    private boolean canAccount() {
        // Payable only when the four shares add up to total_fnl, to within half a fen of rounding.
        // When stored value is used, the password must also be non-empty.
        if (topups == 0) {
            return Math.abs(profit+topups+wechat+alipay-total_fnl)<0.005;
        } else {
            // Example: total_fnl 100, profit 30, topups 70 and no wallet share give a difference
            // of 0, so this returns true only once input_psw holds text.
            return Math.abs(profit+topups+wechat+alipay-total_fnl)<0.005 && !input_psw.getText().toString().equals("");
        }
    }

}
