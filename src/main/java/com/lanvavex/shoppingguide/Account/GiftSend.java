/*
 * Hands out gifts for one activity in two modes: the device shows a server-issued QR code for a
 * customer to scan, or it scans the customer's own code with the camera. In the first mode,
 * getLink fetches a link and code id and makeCode draws the code. A one-second CountDownTimer then
 * polls a message queue named after the user's phone number; receiveMessage passes each message to
 * dealWithMessage and then deletes it. Both modes end in getRemote, which checks the gift with the
 * server (type 0 from the queue, type 1 from a scan); the reply picks the dialog and whether a new
 * code is fetched. The visibility of image_code and scanner records the current mode, which
 * resetView, onResume, onPause and onBackPressed read to start or stop the camera and the timer.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.refactor.lib.colordialog.ColorDialog;
import cn.refactor.lib.colordialog.PromptDialog;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import fc.com.zxing.core.encode.BarcodeEncoder;
import fc.com.zxing.core.view.FcScanView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/*
 *  送出礼品
 */

public class GiftSend extends AppCompatActivity {

    /**
     * Values sent as headers on every queue request in receiveMessage and deleteMessage; HOST is
     * also used to build the request URL.
     */
    private String HOST = "mns-queue.example";
    private String VERSION = "2015-06-06";
    private String TYPE = "text/xml";
    private String METHOD_GET = "GET";
    private String METHOD_DELETE = "DELETE";
    /**
     * Read once, when the activity instance is built, so the queue paths below are fixed for this
     * screen's lifetime.
     */
    private String PHONENUMBER = DB_Get.getValue("UserInfo","MobileTel");
    /**
     * Used both as the signed resource in the Authorization header and, without its leading slash,
     * as the URL path, so the two always match.
     */
    private String SOURCE_RECEIVE = "/queues/" + PHONENUMBER + "/messages?waitseconds=0";
    /**
     * Incomplete by design: deleteMessage appends the receipt handle to it for both signing and
     * the URL.
     */
    private String SOURCE_DELETE = "/queues/" + PHONENUMBER + "/messages?ReceiptHandle=";

    private ImageView image_goback;
    private ImageView image_reset;
    private Button action_makecode;
    private Button action_scancode;
    private LinearLayout layout_code;
    private AVLoadingIndicatorView indicator;
    private ImageView image_code;
    private FcScanView scanner;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private Map<String,String> data;
    /**
     * Activity id from the launching intent; sent as ldid and compared against the Ldid read from
     * scanned codes.
     */
    private String id;
    private String title;
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    /**
     * Bitmap of the code currently shown; it stays null until makeCode runs, which is why
     * resetView guards its recycle call.
     */
    private Bitmap codebitmap;
    private String newcodeid;
    /**
     * qcodeid of the code on screen, set by makeCode; dealWithMessage compares each queue
     * message's qcodeid against it.
     */
    private String oldcodeid;

    private TextView text_title;

    /**
     * Binds the views and then reads the activity from the intent and the selected company from
     * DB_Get. These must be set before toolbarInit and viewInit, because the title and request
     * parameters come from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_giftsend);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);

        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_reset = (ImageView) findViewById(R.id.action_pos1);

        action_makecode = (Button) findViewById(R.id.action_generatecode);
        action_scancode = (Button) findViewById(R.id.action_scancode);
        layout_code = (LinearLayout) findViewById(R.id.layout_code);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        image_code = (ImageView) findViewById(R.id.image_code);
        scanner = (FcScanView) findViewById(R.id.scaner);

        // The scanner is prepared here but stays hidden until scannerInit makes it visible and
        // starts it.
        scanner.initOnActivity(this);

        // The launching intent must supply a serializable Map under "DATA" with "id" and "title";
        // without it the next line throws.
        data = (Map) getIntent().getSerializableExtra("DATA");

        id = data.get("id");
        title = data.get("title");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        // The key is spelled "ClienCode" and must stay that way to match what DB_Get stores.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        toolbarInit();
        viewInit();
    }

    /**
     * The reset button stays invisible in the start state; every mode entry (scannerInit, getLink,
     * makeCode) shows it, and resetView hides it again.
     */
    private void toolbarInit(){
        //标题
        text_title.setText(title);

        //返回键
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GiftSend.this.finish();
            }
        });

        //清空键
        image_reset.setVisibility(View.INVISIBLE);
        image_reset.setImageResource(R.drawable.reset);
        image_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetView();
            }
        });

    }

    /**
     * The two buttons are the only way into the two modes: one starts the code-display flow, the
     * other starts the camera.
     */
    private void viewInit(){

        action_makecode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getLink();
            }
        });

        action_scancode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scannerInit();
            }
        });


    }

    //重置
    private void resetView(){
        // Returns to the start state: the code layout is shown with no code image, and the camera
        // and polling are stopped.
        layout_code.setVisibility(View.VISIBLE);
        image_code.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        scanner.setVisibility(View.GONE);
        image_reset.setVisibility(View.INVISIBLE);
        // When no code has been made yet codebitmap is null; the resulting exception is swallowed,
        // so resetting from scan mode still works.
        try {
            codebitmap.recycle();
        }catch (Exception e){

        }

        //注意释放相机
        scanner.release();
        // Stops queue polling, so messages are no longer handled once the code is off screen.
        timer.cancel();
        System.gc();

    }

    /**
     * Switches to scan mode. The scanner's visibility here is what onResume, onPause and the
     * dialogs check before they touch the camera.
     */
    private void scannerInit(){

        layout_code.setVisibility(View.GONE);
        image_code.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);

        scanner.setVisibility(View.VISIBLE);
        image_reset.setVisibility(View.VISIBLE);
        scanner.start();
        // The customer's code is expected to hold a JSON object with Flag, errmsg, Ldid and
        // vipcode.
        scanner.setFcScanListener(new FcScanView.FcScanListener() {
            @Override
            public void onHandleDecode(final Result rawResult, Bitmap barcode, float scaleFactor) {

                try {
                    JsonParser jsonParser = new JsonParser();
                    // If the text is not a JSON object, the cast throws and the catch below shows
                    // the wrong-code dialog.
                    JsonObject jsonObject = (JsonObject) jsonParser.parse(rawResult.getText());

                    // All four keys are read before Flag is checked, so a code missing any of them
                    // counts as a wrong code even when Flag is "0".
                    String flag = jsonObject.get("Flag").getAsString();
                    String errmsg = jsonObject.get("errmsg").getAsString();
                    String ldid = jsonObject.get("Ldid").getAsString();
                    String vipcode = jsonObject.get("vipcode").getAsString();
                    //Flag == 0则二维码识别失败
                    if(flag.equals("0")){
                        showFailureDialog(errmsg);
                    }else {
                        //判断是不是当前活动的二维码
                        if(ldid.equals(id)){
                            // Type 1 marks the scan path, so a failed check shows a dialog rather
                            // than fetching a new code.
                            getRemote(vipcode, id, 1);
                        }else {
                            //不是则提示并结束当前activity
                            showWrongIdDialog();
                        }

                    }

                }catch (Exception e){
                    // Catches both parse errors and missing keys. For example, plain text such as
                    // a web address lands here.
                    showWrongScanDialog();
                }
            }
        });
    }

    /**
     * Asks the server for a new code for this activity. It runs from the button, from retries,
     * from a queue message with an unknown code id, and from dialogs that continue handing out
     * gifts.
     */
    private void getLink(){

        // Polling stops while a new code is fetched; it restarts only after a successful reply, so
        // the queue is never read against a stale oldcodeid during the request.
        timer.cancel();

        layout_code.setVisibility(View.GONE);
        image_code.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);

        scanner.setVisibility(View.GONE);
        image_reset.setVisibility(View.VISIBLE);

        // The common parameters from D plus the company fields and ldid identify which activity's
        // code to issue.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("ldid", id);

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only Ret_flag "1" carries an Act_msg array; any other value is shown to the user
                // using the decoded Ret_msg.
                String msg = D.getSingleKey(content,"Ret_flag");
                if(msg.equals("1")){
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonObject = (JsonObject) jsonParser.parse(content);
                    JsonArray jsonArray = jsonObject.get("Act_msg").getAsJsonArray();
                    makeCode(jsonArray);
                    // Polling starts only after makeCode has set oldcodeid, so the first message
                    // is already compared against the new code.
                    timer.start();
                }else {
                    indicator.setVisibility(View.GONE);
                    showFailureDialog(D.decode(D.getSingleKey(content,"Ret_msg")));
                }

            }

            // A network failure opens a dialog that cannot be cancelled: the user must either
            // retry the same request or leave the screen.
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(GiftSend.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getLink();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                // The dialog is skipped if the activity is already finishing, since showing a
                // window for a closing activity fails on Android.
                if(!isFinishing()) {
                    alert.show();
                }
            }
        };

        client = new AsyncHttpClient();
        // Timeout of 20000 ms, the same value that getRemote uses.
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_PRESENT_LINKS,params,handler);

    }

    /**
     * Only the first element of Act_msg is used; its URl field, after D.decode, becomes the QR
     * content.
     */
    private void makeCode(JsonArray jsonArray){

        JsonObject object = jsonArray.get(0).getAsJsonObject();

        String link = D.decode(object.get("URl").getAsString());
        // Remembered so that dealWithMessage can tell whether a customer's scan belongs to the
        // code on screen.
        oldcodeid = object.get("qcodeid").getAsString();

        // Encodes a 1024 by 1024 pixel QR bitmap, which the ImageView then scales to fit.
        BarcodeEncoder encoder = new BarcodeEncoder(link, BarcodeFormat.QR_CODE, 1024, 1024);

        try {
            codebitmap = encoder.encodeAsBitmap();
        }catch (WriterException e){
            e.printStackTrace();
        }
        image_code.setImageBitmap(codebitmap);
        layout_code.setVisibility(View.VISIBLE);
        image_code.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.GONE);
        scanner.setVisibility(View.GONE);
        image_reset.setVisibility(View.VISIBLE);

    }

    /**
     * Handles one queue message body, which must be JSON with qcodeid and vipcode. A matching
     * qcodeid means the customer scanned this code, so the gift is checked with type 0. Any other
     * id brings a new code. Parse errors are swallowed here, so receiveMessage still deletes the
     * message afterwards.
     */
    private void dealWithMessage(String messageBody){

        try{
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = (JsonObject) jsonParser.parse(messageBody);
            newcodeid = jsonObject.get("qcodeid").getAsString();
            if(newcodeid.equals(oldcodeid)){
                getRemote(jsonObject.get("vipcode").getAsString(),id, 0);
            }else {
                // A message for a code other than the one on screen replaces the code; getLink
                // also pauses polling until the new code arrives.
                getLink();
            }
        }catch (Exception e){
        }
    }

    /**
     * Posts vipcode and ldid to the gift-check endpoint. The type (0 from the queue, 1 from a
     * scan) is kept in the handler's closure, so the reply and any retry follow the path that
     * started the request.
     */
    private void getRemote(final String vipcode, final String id, final int type){

        indicator.setVisibility(View.VISIBLE);

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("ldid", id);
        params.put("vipcode", vipcode);

        handler = new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                indicator.setVisibility(View.GONE);
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = (JsonObject) jsonParser.parse(content);
                // Ret_msg is read before the flag is checked, so every reply is expected to
                // contain it.
                String msg = jsonObject.get("Ret_msg").getAsString();

                // On success the dialog is shown and polling is cancelled, so no further queue
                // messages are handled until the user continues.
                if(D.getSingleKey(content,"Ret_flag").equals("1")){
                    JsonArray jsonArray = jsonObject.get("Act_msg").getAsJsonArray();
                    showSuccessDialog(type, jsonArray);
                    timer.cancel();
                }

                if(D.getSingleKey(content,"Ret_flag").equals("0")){
                    // On the queue path a refused check simply issues a new code; on the scan path
                    // the server's message is shown.
                    if(type == 0){
                        getLink();
                    }else {
                        showFailureDialog(msg);
                    }
                }
                // Flag "2" means no gifts are left; its dialog leads to getLink in either mode.
                if(D.getSingleKey(content, "Ret_flag").equals("2")){
                    showNoGiftDialog();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(GiftSend.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retries with the same vipcode, id and type that were captured when the
                        // request was first made.
                        getRemote(vipcode, id, type);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                if(!isFinishing()) {
                    alert.show();
                }
            }
        };

        client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.CHECK_FOR_GIFT, params, handler);
    }

    // 每秒轮询一次消息队列
    private CountDownTimer timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
        // The timer runs for Long.MAX_VALUE ms with a 1000 ms interval, so in practice it ticks
        // until it is cancelled. Each tick sends its own queue request without waiting for the
        // previous one to return.
        @Override
        public void onTick(long l) {

            receiveMessage();

        }
        // Never reached in practice, given the Long.MAX_VALUE length, so nothing is needed here.
        @Override
        public void onFinish() {

        }
    };

    /**
     * Makes one signed GET for a queue message. The Date header and the signature are built from
     * the same DATE value on each call, so the two agree.
     */
    public void receiveMessage(){

        String DATE = D.getDateHeader();
        String AUTHORIZATION = D.getAuthorizationHeader(METHOD_GET, DATE, SOURCE_RECEIVE);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.addHeader("Authorization", AUTHORIZATION);
        client.addHeader("Content-Type", TYPE);
        client.addHeader("Content-MD5", "");
        client.addHeader("Date", DATE);
        client.addHeader("Host", HOST);
        client.addHeader("x-mns-version", VERSION);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {

                    // The queue answers in XML; converting it to JSON gives a top-level Message
                    // object holding MessageBody and ReceiptHandle.
                    JSONObject xmlJSONObj = XML.toJSONObject(content);
                    JSONObject messageObj = (JSONObject) xmlJSONObj.get("Message");
                    // The body is handled before the message is deleted. If Message or its fields
                    // are missing, the exception skips both calls.
                    dealWithMessage(messageObj.getString("MessageBody"));
                    deleteMessage(messageObj.getString("ReceiptHandle"));

                }catch (Exception e) {

                    e.printStackTrace();
                }

            }

            // Error replies are parsed into errorObj, but nothing uses it; only parse failures are
            // printed.
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                try {
                    JSONObject xmlJSONObj = XML.toJSONObject(content);
                    JSONObject errorObj = (JSONObject) xmlJSONObj.get("Error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The base URL ends in "/", so the leading slash of SOURCE_RECEIVE is dropped; the
        // resulting path is the one that was signed.
        client.get(API.server("https://" + HOST + "/") + SOURCE_RECEIVE.substring(1), handler);
    }

    /**
     * Removes a handled message by its receipt handle, so the next poll does not return it again.
     */
    public void deleteMessage(String handleString){

        String DATE = D.getDateHeader();
        // The receipt handle is part of the signed resource, so each delete needs a fresh
        // signature.
        String AUTHORIZATION = D.getAuthorizationHeader(METHOD_DELETE, DATE, SOURCE_DELETE + handleString);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.addHeader("Authorization", AUTHORIZATION);
        client.addHeader("Content-Type", TYPE);
        client.addHeader("Content-MD5", "");
        client.addHeader("Date", DATE);
        client.addHeader("Host", HOST);
        client.addHeader("x-mns-version", VERSION);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                try {
                    JSONObject xmlJSONObj = XML.toJSONObject(content);
                    JSONObject errorObj = (JSONObject) xmlJSONObj.get("Error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Built the same way as the receive URL, with the handle appended after "ReceiptHandle=".
        client.delete(API.server("https://" + HOST + "/") + SOURCE_DELETE.substring(1) + handleString, handler);
    }

    /**
     * The camera restarts only if scan mode was active when the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(scanner.getVisibility() == View.VISIBLE) {
            scanner.start();
        }
        // Polling resumes only while a code is on screen. It is cancelled first, so this start
        // does not add a second tick chain.
        if(image_code.getVisibility() == View.VISIBLE) {
            timer.cancel();
            timer.start();
        }

    }

    /**
     * The camera is released only if it was in use, and polling always stops, so no queue requests
     * run while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(scanner.getVisibility() == View.VISIBLE) {
            scanner.release();
        }
        timer.cancel();
    }

    /**
     * Cleans up whatever mode was active: it releases the camera, drops the bitmap reference and
     * stops polling.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanner.release();
        codebitmap = null;
        timer.cancel();
        System.gc();
        // Balances the addActivity call in onCreate.
        SysApplication.getInstance().removeActivity(this);

    }

    /**
     * Shows the recipient and gift from the first Act_msg element. The choice made in the dialog
     * either ends the session or continues it in the same mode.
     */
    private void showSuccessDialog(final int type, JsonArray jsonArray){

        JsonObject object = jsonArray.get(0).getAsJsonObject();
        String CustomerName = object.get("UserName").getAsString();
        String CustomerImage = object.get("imgurl").getAsString();
        String GiftName = object.get("GiftWare").getAsString();
        String GiftImage = object.get("GiftUrl").getAsString();
        String GiftNum = object.get("Num").getAsString();

        ColorDialog colorDialog = new ColorDialog(this);
        colorDialog.setCancelable(false);
        colorDialog.setTitle(CustomerName);
        colorDialog.setLeftContent(GiftNum);
        colorDialog.setAvatarImage(CustomerImage);
        colorDialog.setContentText(GiftName);
        // An empty GiftUrl falls back to the bundled placeholder drawable.
        if(GiftImage.equals("")) {
            colorDialog.setContentImage(R.drawable.picloading);
        }else {
            colorDialog.setContentImage(GiftImage);
        }

        // "Back" returns to the start state, which also stops the camera and polling.
        colorDialog.setPositiveListener("返回", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                resetView();
                dialog.dismiss();
            }
        });

        // "Continue distributing" fetches a new code on the queue path, because getRemote
        // cancelled polling; on the scan path it resumes the preview instead.
        colorDialog.setNegativeListener("继续发放", new ColorDialog.OnNegativeListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                dialog.dismiss();
                if(type == 0){
                    getLink();
                }else {
                    if(scanner.getVisibility() == View.VISIBLE) {
                        scanner.restartPreviewAfterDelay(1500);
                    }
                }
            }
        });

        if(!isFinishing()) {
            colorDialog.show();
        }
    }

    /**
     * Shows a failure message for both bad scans and refused checks. Dismissing it resumes
     * scanning only in scan mode.
     */
    private void showFailureDialog(String msg){

        PromptDialog promptDialog = new PromptDialog(this);

        promptDialog.setCancelable(false);
        promptDialog.setDialogType(2);

        promptDialog.setTitleText("领取失败");
        promptDialog.setContentText(msg);

        promptDialog.setPositiveListener("确定", new PromptDialog.OnPositiveListener() {
            @Override
            public void onClick(PromptDialog dialog) {
                dialog.dismiss();
                // In code-display mode the scanner is hidden, so only the dialog is closed.
                if(scanner.getVisibility() == View.VISIBLE) {
                    scanner.restartPreviewAfterDelay(1500);
                }
            }
        });

        if(!isFinishing()) {
            promptDialog.show();
        }
    }

    /**
     * Shown when a scanned code belongs to another activity; the only way out is to leave this
     * screen and choose the right activity.
     */
    private void showWrongIdDialog(){

        PromptDialog promptDialog = new PromptDialog(this);

        promptDialog.setCancelable(false);
        promptDialog.setDialogType(4);

        promptDialog.setTitleText("活动错误");
        promptDialog.setContentText("请选择正确的活动并重试");

        promptDialog.setPositiveListener("确定", new PromptDialog.OnPositiveListener() {
            @Override
            public void onClick(PromptDialog dialog) {
                dialog.dismiss();
                GiftSend.this.finish();
            }
        });

        if(!isFinishing()) {
            promptDialog.show();
        }
    }

    /**
     * Shown when Ret_flag is "2"; confirming it always requests a new code.
     */
    private void showNoGiftDialog(){

        PromptDialog promptDialog = new PromptDialog(this);

        promptDialog.setCancelable(false);
        promptDialog.setDialogType(4);

        promptDialog.setTitleText("领取失败");
        promptDialog.setContentText("当前已经没有礼品可以领取了");

        promptDialog.setPositiveListener("确定", new PromptDialog.OnPositiveListener() {
            @Override
            public void onClick(PromptDialog dialog) {
                dialog.dismiss();
                getLink();
            }
        });

        if(!isFinishing()) {
            promptDialog.show();
        }
    }

    /**
     * Shown when a scanned code cannot be read as the expected JSON; the user can then scan again.
     */
    private void showWrongScanDialog(){

        PromptDialog promptDialog = new PromptDialog(this);

        promptDialog.setCancelable(false);
        promptDialog.setDialogType(2);

        promptDialog.setTitleText("二维码错误");
        promptDialog.setContentText("请检查您扫描的二维码并重试");

        promptDialog.setPositiveListener("确定", new PromptDialog.OnPositiveListener() {
            @Override
            public void onClick(PromptDialog dialog) {
                dialog.dismiss();
                if(scanner.getVisibility() == View.VISIBLE) {
                    scanner.restartPreviewAfterDelay(1500);
                }
            }
        });

        if(!isFinishing()) {
            promptDialog.show();
        }
    }

    /**
     * Back first leaves an active mode, through resetView, and only closes the screen from the
     * start state.
     */
    @Override
    public void onBackPressed(){

        if(image_code.getVisibility() == View.VISIBLE || scanner.getVisibility() == View.VISIBLE){
            resetView();
        }else {
            finish();
        }

    }

}
