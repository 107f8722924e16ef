/*
 * Receives the three stages of the recommendation-settings fetch: its start, a retcode-1 reply
 * carrying the parsed rows, and a failure with a message.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend.request;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.recommend.RecSettingEntity;

import java.util.List;

public interface RecSettingCallback {
    void onCallbackStart();
    void onCallbackSuccess(ResponseRetData<List<RecSettingEntity>> retData);
    void onCallbackFaiule(String msg);
}
