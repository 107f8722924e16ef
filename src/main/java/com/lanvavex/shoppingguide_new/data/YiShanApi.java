/*
 * Declares four form-encoded Retrofit POST endpoints whose replies are parsed into BaseResult or
 * CheckPasswordResult and emitted once by a Single. Every parameter is a plain string, so the form
 * fields are filled purely by argument position.
 */
package com.lanvavex.shoppingguide_new.data;

import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.data.model.CheckPasswordResult;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface YiShanApi {
    /**
     * DataRepository.savOpreIDInfo fills these eleven fields in order from a ShiMingCommitInfo,
     * ending with the two card image URLs returned by an earlier upload.
     */
    @FormUrlEncoded
    @POST("ShopInfo/SavOpreIDInfo")
    Single<BaseResult> savOpreIDInfo(@Field("name") String name,
                                     @Field("num") String num,
                                     @Field("sex") String sex,
                                     @Field("birth") String birth,
                                     @Field("nationality") String nationality,
                                     @Field("address") String address,
                                     @Field("issue") String issue,
                                     @Field("start_date") String start_date,
                                     @Field("end_date") String end_date,
                                     @Field("faceimgurl") String faceimgurl,
                                     @Field("backimgurl") String backimgurl);

    @FormUrlEncoded
    @POST("ShopInfo/SavOpreCashApplyInfo")
    Single<BaseResult> tixian(@Field("name") String name,
                              @Field("money") String money,
                              @Field("wxappid") String wxappid,
                              @Field("wxopenid") String wxopenid);

    /**
     * The set and check endpoints send the password under the same form field name, so both must
     * change together if that name changes.
     */
    @FormUrlEncoded
    @POST("ShopInfo/SavOperWdPassword")
    Single<BaseResult> savePassword(@Field("wdpasword") String pwd);

    @FormUrlEncoded
    @POST("ShopInfo/CheckOperWdPassword")
    Single<CheckPasswordResult> checkPassword(@Field("wdpasword") String pwd);
}
