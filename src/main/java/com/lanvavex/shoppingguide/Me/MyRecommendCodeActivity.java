/*
 * Shows the user's recommendation link as a QR code. onCreate reads the selected company's
 * identifiers and calls getRecommendUrl(0), which uses the URL cached under Certification/codeurl
 * when there is one. Otherwise it posts to the server, encodes the returned wxqrcodeurl into a
 * 256x256 bitmap and caches the URL for next time. The refresh button always goes to the server. A
 * request failure, a Ret_flag other than "1", or a failed encode all end in the same
 * non-cancelable dialog, which offers a retry or closes the screen.
 */
package com.lanvavex.shoppingguide.Me;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import fc.com.zxing.core.encode.BarcodeEncoder;

public class MyRecommendCodeActivity extends AppCompatActivity{

    private ImageView
            image_qrcode,
            action_goBack,
            action_refresh;
    private TextView text_title;
    private String
            clientcode,
            clientoperaterid,
            deptcode;
    /**
     * Holds the most recently encoded QR bitmap; it stays null until makeQRCode succeeds, which is
     * why onDestroy checks it before recycling.
     */
    private Bitmap bitmap;
    /**
     * These three fields hold only the latest network request; each server fetch in
     * getRecommendUrl builds new ones.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_myrecommendcode);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        action_refresh = (ImageView) findViewById(R.id.action_pos1);
        image_qrcode = (ImageView) findViewById(R.id.image_qrcode);
        // These three values are read once per screen and sent with every server fetch, including
        // refreshes and retries.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");

        toolbarInit();
        // Type 0 tries the cache first, so a second visit normally shows the code without a
        // network round trip.
        getRecommendUrl(0);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        text_title = null;
        action_goBack = null;
        image_qrcode = null;
        clientcode = null;
        clientoperaterid = null;
        deptcode = null;
        params = null;
        handler = null;
        client = null;
        // bitmap is still null if no QR was ever drawn, for example when the screen closes before
        // the first response arrives.
        if(bitmap != null){
            bitmap.recycle();
        }
        System.gc();
        SysApplication.getInstance().removeActivity(this);
    }


    private void toolbarInit(){
        text_title.setText("我的推荐码");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        action_refresh.setVisibility(View.VISIBLE);
        action_refresh.setImageResource(R.drawable.reset);
        action_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh passes type 1, so it skips the cache and, on success, overwrites the
                // cached URL with the one the server returns.
                getRecommendUrl(1);
            }
        });
    }

    /*
    * @param Int type
    * 0：尝试本地获取
    * 1：获取二维码链接
    * */
    private void getRecommendUrl(final int type){
        // Only 0 means cache-first; any other value takes the server path in the else branch.
        if(type == 0){
            // Null means nothing is cached. The recursive call with type 1 goes straight to the
            // network branch, so it recurses at most once.
            if(DB_Get.getValue("Certification", "codeurl") == null){
                getRecommendUrl(1);
            }else{
                // On the cached path no request runs and no onFinish hides the indicator, so it is
                // hidden here by hand.
                findViewById(R.id.indicator).setVisibility(View.GONE);
                image_qrcode.setVisibility(View.VISIBLE);
                makeQRCode(DB_Get.getValue("Certification", "codeurl"));
            }
        }else{
            params = D.getCommonParams(getApplicationContext());
            params.put("clientcode", clientcode);
            params.put("clientoperaterid", clientoperaterid);
            params.put("deptcode", deptcode);
            handler = new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    super.onStart();
                    findViewById(R.id.indicator).setVisibility(View.VISIBLE);
                    image_qrcode.setVisibility(View.GONE);
                }
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // Any flag other than "1" is routed into onFailure(null), so a server-side
                    // refusal shows the same retry dialog as a network error.
                    if(D.getSingleKey(content, "Ret_flag").equals("1")){
                        // onDestroy nulls image_qrcode. If the response arrives after that,
                        // drawing is skipped, but the URL is still cached below.
                        if(image_qrcode != null){
                            makeQRCode(D.getSingleKey(content, "wxqrcodeurl"));
                        }
                        // Storing the URL here lets the next getRecommendUrl(0) take the cached
                        // branch.
                        DB_Update.updateValue("Certification", "codeurl", D.getSingleKey(content, "wxqrcodeurl"));
                    }else{
                        onFailure(null);
                    }
                }
                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    makeQrCodeFaiure();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // After onDestroy, image_qrcode is null and this call would throw; the catch
                    // lets a late response finish without crashing.
                    try {
                        findViewById(R.id.indicator).setVisibility(View.GONE);
                        image_qrcode.setVisibility(View.VISIBLE);
                    }catch (Exception e){

                    }
                }
            };
            client = new AsyncHttpClient();
            client.setSSLSocketFactory(D.getSSLSocketFactory());
            // Timeout in milliseconds, so a request gives up after 20 seconds.
            client.setTimeout(20000);
            client.post(API.GET_RECOMMENDED_URL, params, handler);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. The user must choose retry, which
     * calls getRecommendUrl(1), or cancel, which finishes the activity.
     */
    private void makeQrCodeFaiure(){
        AlertDialog.Builder alert = new AlertDialog.Builder(MyRecommendCodeActivity.this);
        alert.setCancelable(false);
        alert.setMessage(R.string.networkfailure);
        alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getRecommendUrl(1);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Showing a dialog on an activity that is already finishing is skipped, because the window
        // it would attach to is going away.
        if(!isFinishing()){
            alert.show();
        }
    }

    /**
     * Encodes url as a 256x256-pixel QR bitmap. A WriterException leads to the same retry dialog
     * as a network failure.
     */
    private void makeQRCode(String url){
        BarcodeEncoder encoder = new BarcodeEncoder(
                url, BarcodeFormat.QR_CODE, 256, 256);
        try {
            bitmap = encoder.encodeAsBitmap();
            image_qrcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
            makeQrCodeFaiure();
        }
    }





}
