package com.lanvavex.shoppingguide.Community.customer;

/**
 * The reply of the new member API, read by Gson: {"retcode":1,"retmsg":"ok","retdata":...}.
 */
public class ResponseRetData<T> {

    private int retcode;
    private String retmsg;
    private T retdata;

    public int getRetcode() {
        return retcode;
    }

    public String getRetmsg() {
        return retmsg;
    }

    public T getRetdata() {
        return retdata;
    }
}
