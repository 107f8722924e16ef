/*
 * Gathers the server calls behind a customer-detail screen: loading details, starring, listing
 * staff, reassigning the managing operator, editing a field, saving a phone number and syncing
 * chat history. Each public method builds RequestParams from the three shared identifiers plus its
 * own keys, attaches a handler and dispatches it through StateUtils.requestClient. Results go to
 * the CustomerDetailsCallback, which handlers call without a null check, so it must be set before
 * any request. Most handlers treat Ret_flag "1" as success and send anything else into their own
 * onFailure, giving one Start and then one Success or Faiule. Confirmed changes are also written
 * into local tables.
 */
package com.lanvavex.shoppingguide.Customer.main.detail.request;

import android.content.Context;
import android.os.CountDownTimer;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.detail.DetailsRetdataEntity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;

public class CustomerDetailsRequest {
    private Context mContext;
    private String[] common;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private CustomerDetailsCallback mCustomerDetailsCallback;

    /**
     * Must be called before any request method; every handler calls this callback directly.
     */
    public void setCustomerDetailsCallback(CustomerDetailsCallback customerDetailsCallback) {
        mCustomerDetailsCallback = customerDetailsCallback;
    }

    public CustomerDetailsRequest(Context context) {
        this.mContext = context;
        // Holds deptcode, clientcode and clientoperaterid in that order; common[2] also identifies
        // the current operator in updateData.
        common = T.getdeptCommon(new String[3]);

    }

    public void dataInit(String vipcode)
    {
        // Unlike the other methods, this one builds params with NewApi and calls a NewApi
        // endpoint.
        params = NewApi.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        params.put("vipcode", vipcode);
        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onCallbackStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The whole response is parsed into a typed list wrapper. Success is judged by its
                // retcode, not by a Ret_flag key.
                ResponseRetData<List<DetailsRetdataEntity>> listResponseRetData = T.fromJsonArray(content, DetailsRetdataEntity.class);
                // Success here is judged by getRetcode() == 1; any other code is routed through onFailure.
                if (listResponseRetData.getRetcode() == 1){
                    mCustomerDetailsCallback.onCallbackSuccess(listResponseRetData);
                }else {
                    // Calling this handler's own onFailure makes a server-side rejection end in
                    // the same onCallbackFaiule as a network error.
                    onFailure(new Throwable("error"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCustomerDetailsCallback.onCallbackFaiule();
            }
        };
        StateUtils.requestClient(NewApi.VIPINFODETIAL, handler, params);

    }

    public void updateFavInfo(final String isSetStar,final String vipcode)
    {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        params.put("vipcode", vipcode);
        params.put("savtype", "StarTag");
        params.put("signtype", "sav");
        // isSetStar is sent as-is as the new StarTag value and, on success, written locally with
        // the same value.
        params.put("savval", isSetStar);
        handler = new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onIsSetStarStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The local favourite flag changes only after the server confirms, so a failed
                    // request leaves local and remote in agreement.
                    DB_Update.updateCustomerFav(vipcode, isSetStar);
                    mCustomerDetailsCallback.onIsSetStarSuccess();
                }else {
                    onFailure(new Throwable("error"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCustomerDetailsCallback.onIsSetStarFaiule();
            }
        };
        StateUtils.requestClient(API.AMEND_VIP_PROPERTY, handler, params);
    }

    public void getGuideData() {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    // The whole content is decoded before parsing, and the Act_msg array is passed
                    // on unchanged.
                    JsonObject object = (JsonObject)parser.parse(D.decode(content));
                    mCustomerDetailsCallback.onGuideDataSuccess(object.get("Act_msg").getAsJsonArray());
                }else {
                    onFailure(new Throwable("error"));
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onGuideDataStart();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCustomerDetailsCallback.onGuideDataFaiule();
            }

        };
        StateUtils.requestClient(API.GET_DEPT_OPERATER, handler, params);
    }

    public void updateManage(final String id, final String name, final String vipcode)  {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        params.put("vipcode", vipcode);
        // operaterid is the new managing operator; clientoperaterid remains the operator making
        // the change.
        params.put("operaterid", id);
        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onCallbackManageStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The local record is adjusted before the callback, so the screen reacts to
                    // data that is already updated.
                    updateData(name,id,vipcode);
                    mCustomerDetailsCallback.onCallbackManageSuccess(name,id);
                }else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCustomerDetailsCallback.onCallbackManageFaiule();
            }
        };
        StateUtils.requestClient(API.UP_VIP_OPER, handler, params);

    }


    public void updateRemote(final String vipcode, final String type, final String data)
    {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        params.put("vipcode", vipcode);
        params.put("type", type);
        params.put("val", data);
        // A local variable rather than the handler field, so the field keeps the handler from the
        // previous call.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onCallBackBirthDayStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                String flag = D.getSingleKey(content, "Ret_flag");
                // Only "0" counts as failure here; any other flag value, for example "2", reports
                // success, unlike the other methods, which require "1".
                if(flag.equals("0")){
                    onFailure(new Throwable("error"));
                }else{
                   mCustomerDetailsCallback.onCallBackBirthDaySuccess(data);
                }
            }


            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Passes back the field type and value that failed to save.
                mCustomerDetailsCallback.onCallBackBIrthDayFaiule(type,data);
            }
        };
        StateUtils.requestClient(API.UP_VIP_DATUM, handler, params);
    }

    public void setPhoneNumber(String vipcode, final String number)
    {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        params.put("vipcode", vipcode);
        params.put("str", number);
        handler = new AsyncHttpResponseHandler()
        {
            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onCallBackPhoneStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                String flag = D.getSingleKey(content, "Ret_flag");
                if(flag.equals("1")){
                    // Two local updates keyed by vipcode: TelPhone gets the new number, and
                    // movephoneflag is reset to "0".
                    DB_Update.updateValue("CustomerInfo", "TelPhone", number, "vipcode = ?", new String[]{vipcode});
                    DB_Update.updateValue("CustomerInfo", "movephoneflag", "0", "vipcode = ?", new String[]{vipcode});
                    mCustomerDetailsCallback.onCallBackPhoneSuccess(number);
                }else{
                    onFailure(new Throwable("error"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCustomerDetailsCallback.onCallBackPhoneFaiule(number);
            }
        };
        StateUtils.requestClient(API.UP_VIP_MOVE_PHONE, handler, params);
    }

    public void getChatMessage(final String vipcode)
    {
        params = D.getCommonParams(mContext);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        params.put("vipcode", vipcode);
        handler = new AsyncHttpResponseHandler()
        {

            @Override
            public void onStart() {
                super.onStart();
                mCustomerDetailsCallback.onCallBackChatMsgStart();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                String flag = D.getSingleKey(content, "Ret_flag");
                // A non-"1" flag is not treated as failure: it reports success with 0, and local
                // chat messages are left alone.
                if(flag.equals("1")){
                    JsonParser parser = new JsonParser();
                    JsonObject object = parser.parse(content).getAsJsonObject();
                    JsonArray array = object.getAsJsonArray("MyVipChat_msg");
                    // With flag "1", the MyVipChat_msg array replaces this customer's stored chat
                    // history; success is reported later, from writeLocal.
                    clearLocal(array,vipcode);
                }else{
                    mCustomerDetailsCallback.onCallBackChatMsgSuccess(0);
                }


            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mCustomerDetailsCallback.onCallBackChatMsgFaiule();
            }
        };
        StateUtils.requestClient(API.GET_VIP_CHAT_MSG_ALL, handler, params);
    }

    /**
     * Deletes the customer's local chat messages immediately, then waits before inserting.
     */
    private void clearLocal(final JsonArray array,String vipcode)
    {
        DB_Clear.deleteChatMessage(vipcode);
        // Used only as a 3000 ms delay; the 1000 ms ticks do nothing. writeLocal runs when it
        // finishes.
        new CountDownTimer(3000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                writeLocal(array);
            }
        }.start();
    }

    /**
     * Inserts the server's chat rows, then waits again. The caller gets
     * onCallBackChatMsgSuccess(1) at least about 6 s after the response arrived.
     */
    private void writeLocal( JsonArray array)
    {
        // Rows are tagged with common[0] and common[1], deptcode and clientcode.
        DB_Insert.insertChatMessage(array, common[0], common[1]);
        new CountDownTimer(3000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                mCustomerDetailsCallback.onCallBackChatMsgSuccess(1);
            }
        }.start();
    }

    /**
     * name is not used. If the new manager differs from the current operator, the customer's
     * CustomerInfo row is deleted. For example, with common[2] "A", id "B" removes the row and id
     * "A" keeps it.
     */
    private void updateData(String name, String id,String vipcode) {
        if(!common[2].equals(id)){
            DB_Clear.deleteRecord("CustomerInfo", "vipcode = ?", new String[]{vipcode});
        }
    }




}
