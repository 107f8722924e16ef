/*
 * Declares two form-encoded Retrofit POST endpoints on .aspx paths: one takes a single field named
 * empty, the other a phone number and a state value chosen by the caller.
 */
package com.lanvavex.shoppingguide_new.data;

import com.lanvavex.shoppingguide_new.data.model.OperInfo;
import com.lanvavex.shoppingguide_new.data.model.SMSResult;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface YiShanOldApi {
    @FormUrlEncoded
    @POST("dg/GetOperaterInfo.aspx")
    Single<OperInfo> getOpreInfo(@Field("empty") String empty);

    @FormUrlEncoded
    @POST("dg/sendDgSmsYZM.aspx")
    Single<SMSResult> sendSMS(@Field("movephone") String tel, @Field("state") String state);
}
