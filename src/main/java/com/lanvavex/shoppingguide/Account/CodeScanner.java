/*
 * Runs a camera barcode scanner whose accepted formats and outcome depend on the "TYPE" extra.
 * With TYPE 2, a scanned or typed code is resolved: coupon-shaped codes open CouponActivity, and
 * other codes are posted to the server, with the first ware record opening ProductInfo. With any
 * other TYPE, the code is returned to the caller as "DATA" with RESULT_OK. The manual input dialog
 * follows the same split. The scanner is released on pause and during a lookup, and is restarted
 * on resume or when the error dialog is closed.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide_new.activities.CouponActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import fc.com.zxing.core.decode.DecodeFormatManager;
import fc.com.zxing.core.view.FcScanView;

import java.util.ArrayList;
import java.util.Collection;

public class CodeScanner extends AppCompatActivity implements View.OnClickListener {

    private FcScanView scanner;
    /**
     * Taken from the "TYPE" extra, default 0; it selects both the decode formats and what happens
     * after a decode.
     */
    private int type;
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AVLoadingIndicatorView indicator;

    private EditText mEdCode;
    private AlertDialog mInputCodeAlert;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 21 and up, the layout draws behind transparent status and navigation bars so the
        // camera view fills the screen.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.account_codescanner);
        SysApplication.getInstance().addActivity(this);
        // Must be read before scannerInit, which switches on it.
        type = getIntent().getIntExtra("TYPE", 0);
        scanner = (FcScanView) findViewById(R.id.scaner);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        findViewById(R.id.input_code_btn).setOnClickListener(this);

        // The view is bound to this activity before formats are set and it is started in
        // scannerInit.
        scanner.initOnActivity(this);
        scannerInit();
        inputCodeDialogInit();

        // These codes are only needed when a lookup runs, which is after a decode, so reading them
        // after the scanner starts is enough.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
    }

    private void scannerInit() {
        Collection<BarcodeFormat> formats = new ArrayList<>();
        // TYPE 0 decodes QR only; TYPE 1 and 2 accept industrial, product and QR codes; any other
        // value accepts industrial and product codes without QR.
        switch (type) {
            case 0:
                formats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
                break;
            case 1:
                formats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
                formats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
                formats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
                break;
            case 2:
                formats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
                formats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
                formats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
                break;
            default:
                formats.addAll(DecodeFormatManager.INDUSTRIAL_FORMATS);
                formats.addAll(DecodeFormatManager.PRODUCT_FORMATS);
                break;
        }
        scanner.setDecodeFormats(formats);
        scanner.start();
        switch (type) {
            case 2:
                // Look the scanned code up on the server
                scanner.setFcScanListener(new FcScanView.FcScanListener() {
                    @Override
                    public void onHandleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
                        playBeep();
                        // Releasing the camera stops further decodes while the request runs; the
                        // error dialog's OK button restarts it.
                        scanner.release();
                        getData(rawResult.toString());
                    }
                });
                break;
            default:
                // Hand the scanned code back to the caller
                scanner.setFcScanListener(new FcScanView.FcScanListener() {
                    @Override
                    public void onHandleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
                        playBeep();
                        Intent intent = new Intent();
                        intent.putExtra("DATA", rawResult.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is freed while the screen is not in front and started again in onResume.
        scanner.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A code is treated as a coupon when the whole string is three '|'-separated fields followed
     * by "coupon": "A1|B2|C3|coupon" opens CouponActivity, while "6901234" is sent to the server
     * with the common params and company codes.
     */
    private void getData(String code) {
        if (code != null && code.matches(".*?\\|.*?\\|.*?\\|coupon")) {
            // The coupon screen takes over and this scanner closes.
            CouponActivity.startActivity(this, code, clientcode, deptcode, DB_Get.getValue("SelectedCompanyInfo", "deptname"));
            finish();
        } else {
            params = D.getCommonParams(this);
            params.put("clientcode", clientcode);
            params.put("deptcode", deptcode);
            params.put("clientoperaterid", clientoperaterid);
            params.put("str", code);
            handler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    indicator.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // When Ret_flag is not "1", the decoded Ret_msg is routed through onFailure
                    // with a null error, so the server's message appears in the same dialog.
                    if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                        JsonParser parser = new JsonParser();
                        // Only the first element of "ware_msg" is used, and the body is parsed
                        // without D.decode, unlike Ret_msg.
                        JsonObject data = ((JsonObject) parser.parse(content)).get("ware_msg").getAsJsonArray().get(0).getAsJsonObject();
                        goProductInfo(data);
                    } else {
                        onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    AlertDialog.Builder alert = new AlertDialog.Builder(CodeScanner.this);
                    // A network failure shows the exception text; a server refusal has no
                    // exception and shows the message passed in.
                    if (error != null) {
                        alert.setMessage(error.getLocalizedMessage());
                    } else {
                        alert.setMessage(content);
                    }
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Restarts the camera so the user can scan again after an unsuccessful
                            // lookup.
                            scanner.start();
                        }
                    });
                    if (!CodeScanner.this.isFinishing()) {
                        alert.show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after success or failure, so the indicator shown in onStart is always
                    // hidden.
                    indicator.setVisibility(View.GONE);
                }
            };
            client = new AsyncHttpClient();
            client.setTimeout(20000);
            client.setSSLSocketFactory(D.getSSLSocketFactory());
            client.post(API.GET_SCAN_RESULT, params, handler);
        }
    }

    /**
     * Copies the ware fields into extras for ProductInfo. Each field must be present, because
     * Gson's get returns null for a missing member and the getAs call on it would then throw.
     */
    private void goProductInfo(JsonObject data) {
        Intent intent = new Intent(this, ProductInfo.class);
        intent.putExtra("warecode", data.get("warecode").getAsString());
        intent.putExtra("warename", data.get("warename").getAsString());
        intent.putExtra("specification", data.get("specification").getAsString());
        intent.putExtra("retailprice", data.get("RetailPrice").getAsDouble());
        intent.putExtra("currentprice", data.get("currentprice").getAsDouble());
        intent.putExtra("num", data.get("num").getAsInt());
        intent.putExtra("num_other", data.get("num_other").getAsInt());
        intent.putExtra("iamurl", data.get("iamurl").getAsString());
        intent.putExtra("colorname", data.get("colorname").getAsString());
        intent.putExtra("colorcode", data.get("colorcode").getAsString());
        intent.putExtra("size", data.get("size").getAsString());
        intent.putExtra("alterflag", data.get("alterflag").getAsString());
        startActivity(intent);
        // Closing the scanner means Back from the product screen does not return here.
        finish();
    }

    /**
     * Plays the bundled beep sound; any exception is swallowed so a sound problem never stops the
     * decode handling.
     */
    private void playBeep() {
        try {
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
            Ringtone ringtone = RingtoneManager.getRingtone(this, sound);
            ringtone.play();
        } catch (Exception e) {
        }
    }

    /**
     * Built once and reused; it cannot be cancelled, so only the cancel and confirm buttons close
     * it, both handled in onClick.
     */
    private void inputCodeDialogInit() {
        View view = LayoutInflater.from(this).inflate(R.layout.scanner_input_code, null, false);
        mEdCode = (EditText) view.findViewById(R.id.ed_code);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this);
        mInputCodeAlert = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view).create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_code_btn: {
                // Clears text left from an earlier use before showing the dialog again.
                mEdCode.setText("");
                mInputCodeAlert.show();
            }
                break;
            case R.id.tv_cancel: {
                // Hides the soft keyboard before dismissing so it does not stay open over the
                // scanner.
                A.hideKeyboard(mEdCode);
                mInputCodeAlert.dismiss();
            }
                break;
            case R.id.tv_confirm: {
                String edCode = mEdCode.getText().toString();
                // Empty input keeps the dialog open and shows a toast. Typed codes go where
                // scanned ones go: looked up with TYPE 2, handed back to the caller otherwise.
                if (!TextUtils.isEmpty(edCode)) {
                    A.hideKeyboard(mEdCode);
                    mInputCodeAlert.dismiss();
                    if (type == 2) {
                        scanner.release();
                        getData(edCode);
                    } else {
                        setResult(RESULT_OK, new Intent().putExtra("DATA", edCode));
                        finish();
                    }
                } else {
                    T.showShort(this, "条码为空！");
                }
            }
                break;
            default:
                break;
        }
    }
}
