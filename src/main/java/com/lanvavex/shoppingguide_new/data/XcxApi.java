/*
 * Declares one multipart upload carrying an image part plus side and mini_program_key text parts;
 * DataRepository.checkImage builds all three.
 */
package com.lanvavex.shoppingguide_new.data;

import com.lanvavex.shoppingguide_new.data.model.CheckImageResult;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface XcxApi {
    @Multipart
    @POST("upload/mp_upload_idimage")
    Single<CheckImageResult> checkImage(@Part MultipartBody.Part part,
                                        @Part("side") RequestBody side,
                                        @Part("mini_program_key") RequestBody mini_program_key);
}
