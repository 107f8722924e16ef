/*
 * Sends one request that turns a recommendation type on or off for the current department, client
 * and operator. It reports the outcome to the registered ICloseOrOpenRecommend. The listener must
 * be set before closeRecommend is called, since both handler paths call it. Each call rebuilds
 * params and handler from scratch, so a second call replaces the fields of the first.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend.request;

import android.content.Context;

import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

public class CloseOrOpenRecRequest {
    private Context mContext;
    private AsyncHttpResponseHandler handler;
    private  RequestParams params;
    private String[] common;
    private ICloseOrOpenRecommend mICloseOrOpenRecommend;
    public void setICloseOrOpenRecommend(ICloseOrOpenRecommend listener){
        mICloseOrOpenRecommend =listener;
    }
    public CloseOrOpenRecRequest(Context context) {
        mContext = context;
        // The three entries are read by index as deptcode, clientcode and clientoperaterid and
        // stay fixed for the life of this object.
        common = T.getdeptCommon(new String[3]);
    }
    /**
     * showOrHide comes from the caller as "1" or "0"; position is not sent to the server, only
     * handed back to onCloseRecommendOnsuccess.
     */
    public void closeRecommend(String recommendType,String showOrHide,String type,final int position){
        params = NewApi.getCommonParams(mContext);
        params.put("deptcode",common[0]);
        params.put("clientcode",common[1]);
        params.put("clientoperaterid",common[2]);
        params.put("type",type);
        params.put("recommendType",recommendType);
        params.put("ShowOrHide",showOrHide);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The reply must be a JSON object with an integer retcode field; any other shape
                // throws here instead of reaching either callback.
                JsonObject obj = (JsonObject) new JsonParser().parse(content);
                int retcode = obj.get("retcode").getAsInt();
                // Only a retcode of 1 reaches the success callback. Any other retcode in a
                // successful reply is reported through the failure callback.
                if (retcode==1) {
                    mICloseOrOpenRecommend.onCloseRecommendOnsuccess(position);
                } else {
                    mICloseOrOpenRecommend.onCloseRecommendOnFaiule();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mICloseOrOpenRecommend.onCloseRecommendOnFaiule();
            }
        };
        StateUtils.requestClient(com.lanvavex.shoppingguide.API.server("http://apizza.cc/")+"mock/YOUR_PROJECT_ID/ignore",handler,params);
    }
}
