/*
 * Loads the menu item list and the customer (VIP) list from the server at the same time, and
 * reports them together through RequestCallback. Each request builds its own params and handler
 * and dispatches them through StateUtils.requestClient. isMenuFinish and isUpdateFinish work as a
 * join: whichever response finishes second sees the other flag already set. That side delivers the
 * menu and the customer rows, clears both flags and stamps requestFinishTime. The customer
 * response is stored into the local database on a background thread, read back, and handed to the
 * UI thread through the Context, which must be an Activity. Either request can report a failure on
 * its own through onMenuMubFaiule.
 */
package com.lanvavex.shoppingguide.Customer.main.customer.request;

import android.app.Activity;
import android.content.Context;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Community.customer.menu.CusMenu;
import com.lanvavex.shoppingguide.Main.UpdateListener;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;
import java.util.Map;

/**
 * Starts both requests from its constructor, so creating an instance is enough to trigger a full
 * reload; calling getMenuNum or updateCustomerInfo again repeats one half of it.
 */
public class CustoemrRequest {
    private Context mContext;
    /**
     * Three identifiers sent with every request, in this order: deptcode, clientcode and
     * clientoperaterid.
     */
    private String[] common;
    /**
     * Shared by both requests and reassigned on each call; a request's params object is handed to
     * requestClient before the next call replaces this field.
     */
    private RequestParams params;
    private RequestCallback mRequestCallback;
    private AsyncHttpResponseHandler handler;
    private JsonParser parser = new JsonParser();
    private CusMenu mCusMenu;
    private List<Map<String,Object>> mCustomerItems;
    /**
     * Join flags: each is set when its response is ready and reset to false after the combined
     * success, so a later reload starts from a clean state.
     */
    private Boolean isUpdateFinish  = false;
    private Boolean isMenuFinish = false;

    /**
     * Stays null until both halves have completed at least once; after that it holds the
     * System.currentTimeMillis() of the last combined success.
     */
    public Long requestFinishTime ;

    public CustoemrRequest(Context context, RequestCallback callback) {
        this.mRequestCallback = callback;
        this.mContext = context;
        // Read once here, so later changes to the department or operator are not picked up by this
        // instance.
        common = T.getdeptCommon(new String[3]);
        // Both requests are in flight at once; no order is required because whichever finishes
        // last delivers the result.
        getMenuNum();
        updateCustomerInfo();
    }

    public void getMenuNum() {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Any other Ret_flag, and any network failure, leaves isMenuFinish false and
                // reports a failure.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The menu is kept even when the customer half is still pending, so that side
                    // can deliver it later.
                    mCusMenu = T.fromJson(content, CusMenu.class);
                    isMenuFinish = true;
                    // The customer half has already finished: deliver both now and reset the flags
                    // for the next round.
                    if (isUpdateFinish){
                        mRequestCallback.onMenuMubSuccess(mCusMenu,mCustomerItems);
                        isUpdateFinish = false;
                        isMenuFinish = false;
                        requestFinishTime = System.currentTimeMillis();
                    }
                } else {
                    mRequestCallback.onMenuMubFaiule(D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mRequestCallback.onMenuMubFaiule(error.getMessage());
            }

        };
        StateUtils.requestClient(API.GET_VIP_MANAGE_ITEM, handler, params);
    }

    public void updateCustomerInfo() {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        // Asks for the full customer set; the rows read back afterwards use the matching "All"
        // filter.
        params.put("GT", "all");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Only this request signals start, so the callback sees a single onMenuMubStart
                // for the pair.
                mRequestCallback.onMenuMubStart();
            }

            @Override
            public void onSuccess(String content) {
               super.onSuccess(content);
                // Parsing and the database write are moved off the response callback by
                // successUpdate.
                successUpdate(content);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mRequestCallback.onMenuMubFaiule(error.getMessage());
            }


        };

        StateUtils.requestClient(API.GET_MY_VIP_INFO, handler, params);
    }

    private void successUpdate(String content) {
        // Runs on a plain thread. Callbacks that touch the flags or RequestCallback are posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Parses the raw content, not the decoded text, and takes the MyVipInFo_msg
                    // array as the rows to store.
                    JsonObject object = (JsonObject)parser.parse(content);
                    JsonArray array = object.getAsJsonArray("MyVipInFo_msg");
                    // Only onFinish matters here; per-row progress in onUpdate is ignored.
                    DB_Update.updateCustomerInfo(array, new UpdateListener() {
                        @Override
                        public void onUpdate() {

                        }

                        @Override
                        public void onFinish() {
                            // Reads every stored customer row back after the write completes, so
                            // the delivered list reflects the data just saved.
                            mCustomerItems = DB_Get.getCustomerItems("All");
                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is the mirror of the check in getMenuNum: if the menu
                                    // is already in, deliver both and reset the flags; otherwise
                                    // wait for the menu response.
                                    isUpdateFinish = true;
                                    if (isMenuFinish){
                                        mRequestCallback.onMenuMubSuccess(mCusMenu,mCustomerItems);
                                        isMenuFinish = false;
                                        isUpdateFinish =false;
                                        requestFinishTime = System.currentTimeMillis();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-"1" Ret_flag from the customer request reports the decoded
                            // Ret_msg on the UI thread; nothing is written to the database in that
                            // case.
                            mRequestCallback.onMenuMubFaiule(D.decode(D.getSingleKey(content, "Ret_msg")));
                        }
                    });
                }
            }
        }).start();
    }



}
