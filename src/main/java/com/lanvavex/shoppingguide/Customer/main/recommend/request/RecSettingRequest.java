/*
 * Fetches the list of recommendation settings for the current department, client and operator as
 * soon as it is constructed. It reports start, success and failure to a RecSettingCallback. The
 * reply is parsed into ResponseRetData holding RecSettingEntity rows before retcode is checked.
 * There is no public method to fetch again, so each new instance sends a new request.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend.request;

import android.content.Context;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.recommend.RecSettingEntity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;

public class RecSettingRequest {
    private Context mContext;
    private String[] common;
    private AsyncHttpResponseHandler handler;
    private  RequestParams params;
    private RecSettingCallback mRecSettingCallback;
    /**
     * The callback has to be set before any handler method runs, since each of them calls it
     * without a null check.
     */
    public void setRecommendCallback(RecSettingCallback recSettingCallback){
        mRecSettingCallback = recSettingCallback;
    }

    public RecSettingRequest(Context context) {
        mContext = context;
        common = T.getdeptCommon(new String[3]);
        // dataInit sends the request at once, so construction alone starts the fetch.
        dataInit();
    }

    private void dataInit() {
        params = NewApi.getCommonParams(mContext);
        params.put("deptcode",common[0]);
        params.put("clientcode",common[1]);
        params.put("clientoperaterid",common[2]);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                mRecSettingCallback.onCallbackStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<RecSettingEntity>> retData = T.fromJsonArray(content, RecSettingEntity.class);
                // A retcode other than 1 is reported through the failure callback.
                if (retData.getRetcode() == 1) {
                    mRecSettingCallback.onCallbackSuccess(retData);
                } else {
                    // The message is "retcode " followed by the code; for example, a retcode of 0
                    // gives "retcode 0".
                    mRecSettingCallback.onCallbackFaiule("retcode " + retData.getRetcode());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // A transport failure passes on the throwable's message, which can be null.
                mRecSettingCallback.onCallbackFaiule(error.getMessage());
            }
        };
    StateUtils.requestClient(com.lanvavex.shoppingguide.API.server("http://apizza.cc/")+"mock/YOUR_PROJECT_ID/typeInfo",handler,params);
    }


}
