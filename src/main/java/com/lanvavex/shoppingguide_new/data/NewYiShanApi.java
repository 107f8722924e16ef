/*
 * Declares three form-encoded Retrofit POST endpoints, each answered by a Single that emits the
 * parsed reply once or an error. Paths are relative to the base URL of whatever Retrofit instance
 * creates this interface.
 */
package com.lanvavex.shoppingguide_new.data;

import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.data.model.CouponInfo;
import com.lanvavex.shoppingguide_new.data.model.WLGZInfo;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface NewYiShanApi {
    @FormUrlEncoded
    @POST("scan/coupondetaile/get")
    Single<CouponInfo> getCouponInfo(@Field("clientcode") String clientcode,
                                     @Field("poscardid") String poscardid,
                                     @Field("pwd") String pwd);

    /**
     * coupon_json carries the JSON array text that DataRepository.hexiaoCoupon builds from one
     * CouponCommit.
     */
    @FormUrlEncoded
    @POST("scan/coupon/writeoff")
    Single<BaseResult> hexiaoCoupon(@Field("clientcode") String clientcode,
                                    @Field("coupon_json") String coupon_json);

    @FormUrlEncoded
    @POST("basic/courier/query")
    Single<WLGZInfo> searchCourier(@Field("com") String com, @Field("num") String num);

}
