/*
 * Checkout screen for a presale order. It reads the amount, codes and enabled payment channels
 * from the launching Intent and lets the cashier pick WeChat or Alipay, or charge points. It then
 * posts the settlement to API.GET_PAYMENT_PRE. For points the pay button submits at once;
 * otherwise a dialog chooses between scanning the customer's code (CodeScanner, then
 * onActivityResult, then doAccount) and showing a QR code (doAccount, then showCodeAlert, which
 * polls API.CHECK_PAYMENT_CASE). Both requests share the params, handler and client fields, while
 * type, mAuthCode, finalTimer, finalAlert and ALLOW_EXIT carry state between the dialogs and
 * callbacks.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import fc.com.zxing.core.encode.BarcodeEncoder;

/**
 * Listens to its own row and pay-button clicks through onClick; every network callback and dialog
 * runs on the activity instance, so the fields below are its only shared state.
 */
public class PresaleAccount extends AppCompatActivity implements View.OnClickListener {

    private TextView mText_title;
    private ImageView mImage_goback;
    private TextView mTextAlipay;
    private TextView mTextWechat;
    private RelativeLayout mLayoutWechat;
    private RelativeLayout mLayoutAlipay;
    private CheckBox mCheckWechat;
    private CheckBox mCheckAlipay;
    private Button mActionPay;
    private TextView mTv_finalpay;

    /**
     * Amount due from EXTRA_TOTALMONEY, 0 when absent; sent as zmoney and shown on the selected
     * channel row.
     */
    private Double mTotalmoney;
    private boolean mAlipayEnable;
    private boolean mWechatEnable;
    private String mCodeDept;
    private String mCodeClient;
    private String mCodeOperater;
    private String mCodeVipcard;
    private String mExtraPrestr;
    private String mExtraPrestrList;
    /**
     * When true the whole screen works in points mode: channel rows are hidden and the pay button
     * submits type "point" without any dialog.
     */
    private boolean mExtraIspoint;
    private double mExtraTotalpoint;


    /**
     * These three are reused by doAccount and showCodeAlert; showCodeAlert overwrites params and
     * handler, and each timer tick reads the fields at that moment, so polling posts whatever they
     * hold then.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;


    /**
     * Cancelled by any successful doAccount response and by the QR dialog buttons, so a new
     * settlement never runs beside an old poll.
     */
    private CountDownTimer finalTimer;
    private AlertDialog finalAlert;
    /**
     * Starts as "account" and is only changed by alertAccount; a later request keeps the last
     * chosen value, and doAccount's messages and success branch depend on it.
     */
    private String type = "account";
    /**
     * Empty until the scanner returns a code; sent as auth_code on every settlement request.
     */
    private String mAuthCode = "";

    /**
     * Set false only while the QR code dialog is counting down, and set back to true on each way
     * that dialog ends.
     */
    private boolean ALLOW_EXIT = true;


    /**
     * Only a RESULT_OK result for request code 0, the code goScanActivity uses, reads the scanned
     * DATA extra and submits; a cancelled scan leaves the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        mAuthCode = data.getStringExtra("DATA");
                        doAccount();
                        break;
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_presaleaccount);
        // initView must come first: toolbarInit and isPoint use the views and Intent extras it
        // loads.
        initView();
        toolbarInit();
        isPoint();

    }

    private void toolbarInit() {
        mText_title.setText("收银台");
        mImage_goback.setVisibility(View.VISIBLE);
        mImage_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        // Missing extras default to no money, both channels disabled and money mode, so an empty
        // Intent shows neither channel row.
        mTotalmoney = getIntent().getDoubleExtra("EXTRA_TOTALMONEY", 0);
        mAlipayEnable = getIntent().getBooleanExtra("ALIPAY_ENABLE", false);
        mWechatEnable = getIntent().getBooleanExtra("WECHAT_ENABLE", false);

        mCodeDept = getIntent().getStringExtra("CODE_DEPT");
        mCodeClient = getIntent().getStringExtra("CODE_CLIENT");
        mCodeOperater = getIntent().getStringExtra("CODE_OPERATER");
        mCodeVipcard = getIntent().getStringExtra("CODE_VIPCARD");

        mExtraPrestr = getIntent().getStringExtra("EXTRA_PRESTR");
        mExtraPrestrList = getIntent().getStringExtra("EXTRA_PRESTR_LIST");
        mExtraIspoint = getIntent().getBooleanExtra("EXTRA_ISPOINT", false);
        mExtraTotalpoint = getIntent().getDoubleExtra("EXTRA_TOTALPOINT", 0);

        mText_title = (TextView) findViewById(R.id.text_title);
        mImage_goback = (ImageView) findViewById(R.id.action_goBack);
        mTextAlipay = (TextView) findViewById(R.id.text_alipay);
        mTextWechat = (TextView) findViewById(R.id.text_wechat);

        mTv_finalpay = (TextView) findViewById(R.id.text_finalpay);

        mLayoutWechat = (RelativeLayout) findViewById(R.id.layout_wechat);
        mLayoutAlipay = (RelativeLayout) findViewById(R.id.layout_alipay);

        mCheckWechat = (CheckBox) findViewById(R.id.check_wechat);
        mCheckAlipay = (CheckBox) findViewById(R.id.check_alipay);

        mActionPay = (Button) findViewById(R.id.action_pay);


        mLayoutWechat.setOnClickListener(this);
        mLayoutAlipay.setOnClickListener(this);
        mActionPay.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // While a QR code is being polled, back is swallowed so the cashier can only leave through
        // the dialog buttons.
        if (ALLOW_EXIT) {
            super.onBackPressed();
        }
    }

    /**
     * The listener is attached on the first row tap, so from then on any check change, including
     * updateAlipay unchecking this box, sets the pay button's enabled state.
     */
    private void checkWechatState() {
        mCheckWechat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mActionPay.setEnabled(isChecked);
            }
        });

    }

    private void checkAlipayState() {
        mCheckAlipay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mActionPay.setEnabled(isChecked);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping a row toggles its checkbox; updateAlipay is called with the tapped box
            // first, so the two boxes behave as a pair where at most one stays checked.
            case R.id.layout_wechat:
                mCheckWechat.setChecked(!mCheckWechat.isChecked());
                updateAlipay(mCheckWechat, mCheckAlipay, mTextAlipay, mTextWechat, mActionPay);
                checkWechatState();
                break;
            case R.id.layout_alipay:
                mCheckAlipay.setChecked(!mCheckAlipay.isChecked());
                updateAlipay(mCheckAlipay, mCheckWechat, mTextWechat, mTextAlipay, mActionPay);
                checkAlipayState();
                break;
            case R.id.action_pay:
                if (mExtraIspoint) {
                    doAccount();
                } else {
                    alertAccount();
                }

                break;
        }
    }



    /**
     * Item 0 means the cashier scans the customer's code (a "scan" type, through the scanner);
     * item 1 means the customer scans a code shown here (a "QRCode" type, fetched by doAccount).
     * Alipay is tested second, so it wins if both boxes are checked, and if neither is checked
     * type keeps its previous value.
     */
    private void alertAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        CharSequence[] items = new CharSequence[]{"我扫客户", "客户扫我"};
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (mCheckWechat.isChecked()) {
                        type = "wechatscan";
                    }
                    if (mCheckAlipay.isChecked()) {
                        type = "alipayscan";
                    }
                    goScanActivity();
                } else {
                    if (mCheckWechat.isChecked()) {
                        type = "wechatQRCode";
                    }
                    if (mCheckAlipay.isChecked()) {
                        type = "alipayQRCode";
                    }
                    doAccount();
                }
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Builds and posts one settlement request. A success response either shows a QR code for the
     * customer or confirms payment and finishes with RESULT_OK, while a rejected response or a
     * network failure only shows a dialog and leaves the screen open for another try.
     */
    private void doAccount() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        String msg;
        // Only the two QR types get their own progress text; the scan types, "account" and points
        // mode all show the generic checkout message.
        switch (type) {
            case "alipayQRCode":
                msg = "正在获取支付宝付款码...";
                break;
            case "wechatQRCode":
                msg = "正在获取微信付款码...";
                break;
            default:
                msg = "正在结账...";
                break;
        }
        progress.setMessage(msg);
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", mCodeClient);
        params.put("DeptCode", mCodeDept);
        params.put("ClientOperaterID", mCodeOperater);
        params.put("Prestr", mExtraPrestr);
        params.put("Prestr_list", mExtraPrestrList);
        // Points mode always sends type "point" and zmoney "0", whatever type holds; otherwise a
        // total of 12.5 is sent as zmoney "12.5" from the Double's string form.
        params.put("type", mExtraIspoint ? "point" : type);
        params.put("zmoney", mExtraIspoint ? "0" : "" + mTotalmoney);
        params.put("vipcardid", mCodeVipcard);
        params.put("auth_code", mAuthCode);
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
            }

            @Override
            public void onSuccess(String content) {
                // Ret_flag "1" is the only value treated as success; any other value or an absent
                // key goes to the failure dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    if (finalTimer != null) {
                        finalTimer.cancel();
                    }
                    // For QR types success means a payment code was issued, not that money was
                    // received: Pay_msg becomes the QR content and VID identifies the payment for
                    // polling.
                    if (type.equals("wechatQRCode") || type.equals("alipayQRCode")){
                        JsonParser parser = new JsonParser();
                        JsonObject object = (JsonObject) parser.parse(content);
                        showCodeAlert(object.get("Pay_msg").getAsString(), object.get("VID").getAsString());
                    }else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PresaleAccount.this);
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
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PresaleAccount.this);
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
                AlertDialog.Builder alert = new AlertDialog.Builder(PresaleAccount.this);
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
        };
        client = new AsyncHttpClient();
        // Settlement may wait on the customer's payment, so the timeout is 120 seconds rather than
        // the client default.
        client.setTimeout(120 * 1000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_PAYMENT_PRE, params, handler);
    }

    /**
     * Renders qrdata as a 1024 by 1024 QR image, then polls the payment state with vid until
     * success, cancel, refresh or ten minutes pass. If encoding throws, the image stays empty and
     * the bitmap is null, which the recycle checks below allow for.
     */
    private void showCodeAlert(String qrdata, final String vid) {
        View view = LayoutInflater.from(this).inflate(R.layout.account_saleorder_account_alert, null);
        ImageView code = (ImageView) view.findViewById(R.id.code);
        final TextView time = (TextView) view.findViewById(R.id.time);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder(qrdata, BarcodeFormat.QR_CODE, 1024, 1024);
        Bitmap bitmap = null;
        try {
            bitmap = barcodeEncoder.encodeAsBitmap();
            code.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
        // Replaces the shared params with the check request's fields; doAccount's settlement
        // params are no longer held after this.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", mCodeDept);
        params.put("clientcode", mCodeClient);
        params.put("clientoperaterid", mCodeOperater);
        params.put("vid", vid);
        final Bitmap qrBitmapHolder = bitmap;
        // Ticks post a new request every second without waiting for answers, so several success
        // responses can arrive; the array flag, mutable from the inner class, lets only the first
        // one show the success dialog.
        final boolean[] paid = {false};
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (!paid[0] && D.getSingleKey(content, "Ret_flag").equals("1")) {
                    paid[0] = true;
                    if (qrBitmapHolder != null) {
                        qrBitmapHolder.recycle();
                    }
                    if (finalAlert != null) {
                        finalAlert.dismiss();
                    }
                    if (finalTimer != null) {
                        finalTimer.cancel();
                    }
                    ALLOW_EXIT = true;
                    AlertDialog.Builder alert = new AlertDialog.Builder(PresaleAccount.this);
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
        // Same bitmap as qrBitmapHolder and buttonBitmap, captured separately for each inner class
        // so it is recycled on whichever path ends the dialog.
        final Bitmap timerBitmap = bitmap;
        // Polls the payment state every second for ten minutes
        finalTimer = new CountDownTimer(10 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, e.g. 599400 ms remaining shows "599秒".
                time.setText(millisUntilFinished / 1000 + "秒");
                client = new AsyncHttpClient();
                client.setSSLSocketFactory(D.getSSLSocketFactory());
                client.post(API.CHECK_PAYMENT_CASE, params, handler);
            }

            @Override
            public void onFinish() {
                if (finalAlert != null) {
                    finalAlert.dismiss();
                }
                ALLOW_EXIT = true;
                if (timerBitmap != null) {
                    timerBitmap.recycle();
                }
            }
        };
        alert.setCancelable(false);
        alert.setView(view);
        final Bitmap buttonBitmap = bitmap;
        // Refresh stops polling and calls doAccount again with the same QR type, which issues a
        // new code and opens a new dialog.
        alert.setPositiveButton("刷新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finalTimer.cancel();
                if (buttonBitmap != null) {
                    buttonBitmap.recycle();
                }
                ALLOW_EXIT = true;
                doAccount();
            }
        });
        // Cancel stops polling and stays on the checkout screen, so the cashier can pick another
        // channel or method.
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ALLOW_EXIT = true;
                finalTimer.cancel();
                if (buttonBitmap != null) {
                    buttonBitmap.recycle();
                }
            }
        });
        finalAlert = alert.create();
        finalAlert.show();
        // The dialog is shown before the timer starts, and ALLOW_EXIT is cleared last, so back is
        // blocked for as long as polling runs.
        finalTimer.start();
        ALLOW_EXIT = false;
    }

    private void goScanActivity() {
        // Request code 0 is the one onActivityResult matches to read the scanned auth code.
        Intent intent = new Intent(this, CodeScanner.class);
        intent.putExtra("TYPE", 0);//拓展：        在此可设置扫描类型
        startActivityForResult(intent, 0);
    }

    /**
     * Parameter names do not match their roles: the first box is the tapped one, the second is the
     * other box, the third label belongs to the other row and the fourth to the tapped row.
     * Tapping WeChat with 25.5 due checks WeChat, unchecks Alipay, hides Alipay's label and shows
     * the amount on WeChat's; with 0 due that label is hidden too.
     */
    private void updateAlipay(CheckBox mCheckAlipay, CheckBox mCheckWechat, TextView mTextWechat, TextView mTextAlipay, Button mActionPay) {
        if (mCheckAlipay.isChecked()) {
            mCheckWechat.setChecked(false);
            // Enabling comes after unchecking the other box because that uncheck can fire the
            // other box's listener, which would disable the pay button.
            mActionPay.setEnabled(true);
            mTextWechat.setVisibility(TextView.GONE);
            mTextAlipay.setText("- ¥ " + D.priceFormat(0, 0, mTotalmoney));
            mTextAlipay.setTextColor(getResources().getColor(R.color.colorAccent));
            mTextAlipay.setVisibility(mTotalmoney <= 0 ? TextView.GONE : TextView.VISIBLE);
        } else {
            mActionPay.setEnabled(false);
            mTextAlipay.setVisibility(TextView.GONE);
        }
    }
    /**
     * Sets the start state for the mode: points mode shows the point total and enables pay at once
     * since no channel is chosen, while money mode shows the amount and hides each channel the
     * Intent did not enable.
     */
    public void isPoint() {
        if (mExtraIspoint) {
            mLayoutAlipay.setVisibility(View.GONE);
            mLayoutWechat.setVisibility(View.GONE);
            mTv_finalpay.setText(String.valueOf(mExtraTotalpoint));
            TextView hint_finalpay = (TextView) findViewById(R.id.hint_finalpay);
            hint_finalpay.setText("应收总积分");
            mActionPay.setEnabled(true);
        } else {
            if (!TextUtils.isEmpty(String.valueOf(mTotalmoney))){
            mTv_finalpay.setText(String.valueOf(mTotalmoney));
            }
            if (!mAlipayEnable){
                mLayoutAlipay.setVisibility(View.GONE);
            }
            if (!mWechatEnable){
                mLayoutWechat.setVisibility(View.GONE);
            }
        }
    }
}
