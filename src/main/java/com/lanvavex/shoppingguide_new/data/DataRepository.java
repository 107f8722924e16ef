/*
 * Single entry point for network calls and WeChat sharing, built from four Retrofit interfaces and
 * a WeChat API handle. Each network method gets a Single from one interface and subscribes the
 * caller's DisposableSingleObserver at once, with the request on the IO scheduler and the result
 * delivered on the Android main thread. The caller keeps the observer and can dispose it to stop
 * waiting for a reply. The sharing methods first load an image through Glide and only send to
 * WeChat once the bitmap arrives.
 */
package com.lanvavex.shoppingguide_new.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lanvavex.shoppingguide_new.activities.shiming.ShiMingCommitInfo;
import com.lanvavex.shoppingguide_new.bean.CouponCommit;
import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.data.model.CheckImageResult;
import com.lanvavex.shoppingguide_new.data.model.CheckPasswordResult;
import com.lanvavex.shoppingguide_new.data.model.CouponInfo;
import com.lanvavex.shoppingguide_new.data.model.OperInfo;
import com.lanvavex.shoppingguide_new.data.model.SMSResult;
import com.lanvavex.shoppingguide_new.data.model.WLGZInfo;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class DataRepository {
    private NewYiShanApi mNewYiShanApi;
    private XcxApi mXcxApi;
    private YiShanApi mYiShanApi;
    private YiShanOldApi mYiShanOldApi;
    private IWXAPI mWxAPI;

    /**
     * None of the collaborators is null-checked here; a null one fails only when a method that
     * uses it is called.
     */
    public DataRepository(NewYiShanApi newYiShanApi, XcxApi xcxApi, YiShanApi yiShanApi, YiShanOldApi yiShanOldApi, IWXAPI iwxapi) {
        mNewYiShanApi = newYiShanApi;
        mXcxApi = xcxApi;
        mYiShanApi = yiShanApi;
        mYiShanOldApi = yiShanOldApi;
        mWxAPI = iwxapi;
    }

    public void shareWebToWx(Context context, final String url, final String title, final String description, String img) {
        // The application context keeps the load from being tied to the calling screen. Only
        // onResourceReady sends the share, so if the image cannot be loaded nothing is sent and
        // the caller is not told.
        Glide.with(context.getApplicationContext()).load(img).asBitmap().into(new SimpleTarget<Bitmap>(150, 150) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                WXWebpageObject webpage = new WXWebpageObject(url);
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = description;
                msg.setThumbImage(resource);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("shareWebToWx");
                req.message = msg;
                // Session scene sends to a single chat; shareWebToTimeline is identical except
                // that it uses the timeline scene and a different transaction prefix.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                mWxAPI.sendReq(req);
            }
        });
    }

    public void shareWebToTimeline(Context context, final String url, final String title, final String description, String img) {
        Glide.with(context.getApplicationContext()).load(img).asBitmap().into(new SimpleTarget<Bitmap>(150, 150) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                WXWebpageObject webpage = new WXWebpageObject(url);
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = description;
                msg.setThumbImage(resource);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("shareWebToTimeline");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                mWxAPI.sendReq(req);
            }
        });
    }

    /**
     * Makes the transaction string by appending the current millisecond clock to the type, so
     * "shareWebToWx" at clock 1234 gives "shareWebToWx1234"; a null type yields just the digits.
     * Two calls in the same millisecond with the same type produce the same string.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void handlerWX(Intent intent, IWXAPIEventHandler iwxapiEventHandler) {
        // The WeChat SDK parses the returned intent and calls back into the given handler with the
        // request or response it carries.
        mWxAPI.handleIntent(intent, iwxapiEventHandler);
    }

    public void checkImage(File file, String key, boolean isZhengMian, DisposableSingleObserver<CheckImageResult> observer) {
        // The file part is sent under form name imgurl with its own file name; side tells the
        // server which face of the card this is, "face" when isZhengMian is true and "back"
        // otherwise.
        MultipartBody.Part part = MultipartBody.Part.createFormData("imgurl", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        RequestBody side = RequestBody.create(MediaType.parse("text/plain"), isZhengMian ? "face" : "back");
        RequestBody mini_program_key = RequestBody.create(MediaType.parse("text/plain"), key);
        Single<CheckImageResult> checkImageSingle = mXcxApi.checkImage(part, side, mini_program_key);
        wrapThread(checkImageSingle).subscribe(observer);
    }

    public void savOpreIDInfo(ShiMingCommitInfo shiMingCommitInfo, DisposableSingleObserver<BaseResult> observer) {
        // All eleven arguments are strings, so they are matched by position only; swapping two
        // getters here would send each value under the other's form field without any compile
        // error.
        Single<BaseResult> single = mYiShanApi.savOpreIDInfo(shiMingCommitInfo.getName(), shiMingCommitInfo.getNum(),
                shiMingCommitInfo.getSex(), shiMingCommitInfo.getBirth(),
                shiMingCommitInfo.getNationality(), shiMingCommitInfo.getAddress(), shiMingCommitInfo.getIssue(),
                shiMingCommitInfo.getStart_date(), shiMingCommitInfo.getEnd_date(),
                shiMingCommitInfo.getZhengmian_url(), shiMingCommitInfo.getFanmian_url());
        wrapThread(single).subscribe(observer);
    }

    public void getOperInfo(DisposableSingleObserver<OperInfo> observer) {
        // Retrofit still sends the empty string as the field empty with no value.
        Single<OperInfo> single = mYiShanOldApi.getOpreInfo("");
        wrapThread(single).subscribe(observer);
    }

    /**
     * Name and WeChat identifiers come from the passed bean, so a null bean throws before any
     * request is built.
     */
    public void tixian(String tixianjine, OperInfo.OperaterInfoMsgBean operaterInfoMsgBean, DisposableSingleObserver<BaseResult> observer) {
        Single<BaseResult> apply = mYiShanApi.tixian(operaterInfoMsgBean.getName(), tixianjine, operaterInfoMsgBean.getWxAppID(), operaterInfoMsgBean.getWxOpenid());
        wrapThread(apply).subscribe(observer);
    }

    public void sendSms(String tel, DisposableSingleObserver<SMSResult> observer) {
        // The state value is fixed here, so callers can only pass the phone number.
        Single<SMSResult> smsResultSingle = mYiShanOldApi.sendSMS(tel, "3");
        wrapThread(smsResultSingle).subscribe(observer);
    }

    public void savePassword(String password, DisposableSingleObserver<BaseResult> observer) {
        Single<BaseResult> single = mYiShanApi.savePassword(password);
        wrapThread(single).subscribe(observer);
    }

    public void checkPassword(String password, DisposableSingleObserver<CheckPasswordResult> observer) {
        Single<CheckPasswordResult> single = mYiShanApi.checkPassword(password);
        wrapThread(single).subscribe(observer);
    }

    public void getCouponInfo(String clientcode, String poscardid, String pwd, DisposableSingleObserver<CouponInfo> observer) {
        Single<CouponInfo> single = mNewYiShanApi.getCouponInfo(clientcode, poscardid, pwd);
        // Same IO/main-thread scheduling as wrapThread, written out inline.
        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void hexiaoCoupon(String clientcode, CouponCommit couponCommit, DisposableSingleObserver<BaseResult> observer) {
        // One record becomes a JSON array string such as [{"deptcode":"01"}]; the server field
        // expects an array even though only one record is sent.
        Single<BaseResult> single = mNewYiShanApi.hexiaoCoupon(clientcode, "[" + new Gson().toJson(couponCommit) + "]");
        wrapThread(single).subscribe(observer);
    }

    public void searchCourier(String com, String num, DisposableSingleObserver<WLGZInfo> observer) {
        Single<WLGZInfo> single = mNewYiShanApi.searchCourier(com, num);
        wrapThread(single).subscribe(observer);
    }

    /**
     * subscribeOn moves the blocking HTTP call onto the IO pool, and observeOn delivers onSuccess
     * or onError on the main thread so observers may update views directly. The request starts as
     * soon as the returned Single is subscribed.
     */
    private <T> Single<T> wrapThread(Single<T> single) {
        return single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
