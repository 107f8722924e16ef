/*
 * Receives the stages of a sales-ranking request: start, a parsed success response, or a failure
 * message plus the requested month.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking.request;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.ranking.RankRetdata;

import java.util.List;

public interface RankingCallback {
    void onCallbackStart();

    void onCallbackSuccess(ResponseRetData<List<RankRetdata>> retdata);

    void onCallbackFaiule(String msg, String month);
}
