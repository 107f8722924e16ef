/*
 * Receives the outcome of CustoemrRequest: a start signal, a failure message, or the menu and
 * customer rows together.
 */
package com.lanvavex.shoppingguide.Customer.main.customer.request;

import com.lanvavex.shoppingguide.Community.customer.menu.CusMenu;

import java.util.List;
import java.util.Map;

public interface RequestCallback {
    public void onMenuMubStart();
    public void onMenuMubFaiule(String message);
    public void onMenuMubSuccess(CusMenu cusMenu, List<Map<String,Object>> list);
}
