/*
 * Builds and sends two collocation requests and turns their responses into CollocationCallback
 * calls. Each method rebuilds params from NewApi.getCommonParams, the three values held in common,
 * and the caller's size, color and specification. It then creates a fresh response handler and
 * sends it through StateUtils.requestClient. A response with retcode 1 goes to the success
 * callback, and any other retcode or a transport failure goes to the matching failure callback.
 * setCollocationCallback has to run before either request, because every handler method calls the
 * callback without a null check.
 */
package com.lanvavex.shoppingguide.Customer.main.collocation.request;

import android.content.Context;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.collocation.CollocationRetdataEntity;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;

public class CollocationRequest {

    private Context mContext;

    private RequestParams params;

    /**
     * Holds three values, filled once in the constructor from a new three-element array; indexes
     * 0, 1 and 2 are sent as deptcode, clientcode and clientoperaterid on every request.
     */
    private String[] common;

    /**
     * Overwritten on each request, as is params.
     */
    private AsyncHttpResponseHandler handler;

    private CollocationCallback mCollocationCallback;

    public void setCollocationCallback(CollocationCallback collocationCallback) {
        mCollocationCallback = collocationCallback;
    }

    public CollocationRequest(Context context) {
        this.mContext = context;
        common = T.getdeptCommon(new String[3]);
    }

    public void dataInit(String size,String colorCode,String specification) {
        params = NewApi.getCommonParams(mContext);
        params.put("deptcode",common[0]);
        params.put("clientcode",common[1]);
        params.put("clientoperaterid",common[2]);
        params.put("size",size);
        params.put("colorCode",colorCode);
        params.put("specification",specification);
        handler = new AsyncHttpResponseHandler(){

            @Override
            public void onStart() {
                super.onStart();
                // Only the recommendation request reports its start; the group-change handler has
                // no onStart override.
                mCollocationCallback.onCallbackStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<CollocationRetdataEntity>> data = T.fromJsonArray(content,CollocationRetdataEntity.class);
                // A retcode other than 1 is reported to the caller as a failure.
                if(data.getRetcode() == 1) {
                    mCollocationCallback.onCallbackSuccess(data);
                } else {
                    mCollocationCallback.onCallbackFaiule();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCollocationCallback.onCallbackFaiule();
            }
        };
        // Requests the recommendMatch path on the base returned by API.server.
        StateUtils.requestClient(API.server("http://apizza.cc/")+"mock/YOUR_APIZZA_PROJECT_ID/recommendMatch",handler,params);
    }

    /**
     * groupIndex is final so the anonymous handler can capture it and hand it back unchanged in
     * onCallChangeGroupSuccess.
     */
    public void changeGroupData(String identifying,String size,String colorcode,String specification,final int groupIndex) {
        params = NewApi.getCommonParams(mContext);
        params.put("deptcode",common[0]);
        params.put("clientcode",common[1]);
        params.put("clientoperaterid",common[2]);
        params.put("size",size);
        params.put("identifying",identifying);
        // This endpoint takes colorcode in lower case, while dataInit sends colorCode.
        params.put("colorcode",colorcode);
        params.put("specification",specification);
        handler = new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<CollocationRetdataEntity.CombinationEntity>> data = T.fromJsonArray(content,CollocationRetdataEntity.CombinationEntity.class);
                if(data.getRetcode() == 1) {
                    mCollocationCallback.onCallChangeGroupSuccess(data,groupIndex);
                } else {
                    mCollocationCallback.onCallChangeGroupFaiule();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCollocationCallback.onCallChangeGroupFaiule();
            }
        };
        StateUtils.requestClient(API.server("http://apizza.cc/")+"mock/YOUR_APIZZA_PROJECT_ID/change",handler,params);
    }
}
