/*
 * Callbacks that collocation requests use to report back: when the recommendation list starts,
 * succeeds or fails, and whether replacing one group's combinations succeeded or failed.
 */
package com.lanvavex.shoppingguide.Customer.main.collocation.request;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.collocation.CollocationRetdataEntity;

import java.util.List;

public interface CollocationCallback {
    void onCallbackStart();

    void onCallbackSuccess(ResponseRetData<List<CollocationRetdataEntity>> responseRetData);

    void onCallbackFaiule();

    /**
     * groupIndex comes back unchanged from the request, so the receiver knows which group the new
     * combinations replace.
     */
    void onCallChangeGroupSuccess(ResponseRetData<List<CollocationRetdataEntity.CombinationEntity>> responseRetData, int groupIndex);

    void onCallChangeGroupFaiule();
}
