/*
 * Fetches sales rankings for one month and reports back through a RankingCallback. The constructor
 * reads three department values into mCommon and then calls dataInit. dataInit builds the request
 * parameters, creates a handler that forwards start, success and failure to the callback, and
 * sends the request. Sending begins inside the constructor, and every handler method uses
 * mRankingCallback without a null check, so the callback must be set before those handler methods
 * run.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking.request;

import android.content.Context;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.ranking.RankRetdata;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;

public class RankingRequest {
    private Context mContext;

    /**
     * Index 0, 1 and 2 are sent as deptcode, clientcode and clientoperaterid.
     */
    private final String[] mCommon;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private RankingCallback mRankingCallback;

    public void setRankingCallback(RankingCallback rankingCallback) {
        mRankingCallback = rankingCallback;
    }

    public RankingRequest(Context context, String month) {
        mContext = context;
        mCommon = T.getdeptCommon(new String[3]);
        dataInit(mContext, month);
    }

    /**
     * Calling this again with another month rebuilds the parameters and handler and sends a new
     * request. The month is captured so that failures report which month was asked for.
     */
    public void dataInit(final Context context, final String month) {
        params = NewApi.getCommonParams(context);
        params.put("deptcode", mCommon[0]);
        params.put("clientcode", mCommon[1]);
        params.put("clientoperaterid", mCommon[2]);
        params.put("month", month);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mRankingCallback.onCallbackStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<RankRetdata>> retData = T.fromJsonArray(content, RankRetdata.class);
                // Only retcode 1 counts as success. Any other code forwards the server's retmsg as
                // the failure message.
                if (retData.getRetcode() == 1) {
                    mRankingCallback.onCallbackSuccess(retData);
                } else {
                    mRankingCallback.onCallbackFaiule(retData.getRetmsg(), month);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mRankingCallback.onCallbackFaiule(error.getMessage(), month);
            }
        };
        StateUtils.requestClient(NewApi.GETSALERANKING, handler, params);
    }
}
