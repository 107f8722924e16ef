/*
 * Listener for CustomerDetailsRequest with seven groups of three methods, one group per request.
 * Each group has a Start, a Success and a Faiule method, called in that order. Success carries the
 * parsed data or the value that was saved.
 */
package com.lanvavex.shoppingguide.Customer.main.detail.request;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.detail.DetailsRetdataEntity;
import com.google.gson.JsonArray;

import java.util.List;

public interface CustomerDetailsCallback {
    public void onCallbackStart();
    public void onCallbackSuccess(ResponseRetData<List<DetailsRetdataEntity>> retData);
    public void onCallbackFaiule();

    public void onIsSetStarStart();
    public void onIsSetStarSuccess();
    public void onIsSetStarFaiule();

    public void onCallbackManageStart();
    public void onCallbackManageSuccess(String name,String id);
    public void onCallbackManageFaiule();


    public void onGuideDataStart();
    public void onGuideDataSuccess(JsonArray guideData);
    public void onGuideDataFaiule();

    /**
     * Fired by updateRemote for whatever field type it sends; the failure echoes back the type and
     * value.
     */
    public void onCallBackBirthDayStart();
    public void onCallBackBirthDaySuccess(String data);
    public void onCallBackBIrthDayFaiule(String type,String data);


    public void onCallBackPhoneStart();
    public void onCallBackPhoneSuccess(String number);
    public void onCallBackPhoneFaiule(String number);

    public void onCallBackChatMsgStart();
    /**
     * Receives 1 after local chat history has been replaced, or 0 when the server's Ret_flag was
     * not "1".
     */
    public void onCallBackChatMsgSuccess(int result);
    public void onCallBackChatMsgFaiule();

}
