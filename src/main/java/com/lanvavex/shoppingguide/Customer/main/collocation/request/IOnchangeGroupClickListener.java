/*
 * Reports a change-group tap with the group's identifying value and list position.
 */
package com.lanvavex.shoppingguide.Customer.main.collocation.request;

public interface IOnchangeGroupClickListener {
    void onChangeGroupClick(String identifying,int position);
}
