/*
 * Plain holder for a result made of four strings with matching getters and setters and no other
 * logic. Unlike OperInfo, the last field, UserInfo_msg, is a single String rather than a list, and
 * all four fields stay null until set.
 */
package com.lanvavex.shoppingguide_new.data.model;

public class SMSResult {

    private String Ret_flag;
    private String Ret_date;
    private String Ret_msg;
    private String UserInfo_msg;

    public String getRet_flag() {
        return Ret_flag;
    }

    public void setRet_flag(String Ret_flag) {
        this.Ret_flag = Ret_flag;
    }

    public String getRet_date() {
        return Ret_date;
    }

    public void setRet_date(String Ret_date) {
        this.Ret_date = Ret_date;
    }

    public String getRet_msg() {
        return Ret_msg;
    }

    public void setRet_msg(String Ret_msg) {
        this.Ret_msg = Ret_msg;
    }

    public String getUserInfo_msg() {
        return UserInfo_msg;
    }

    public void setUserInfo_msg(String UserInfo_msg) {
        this.UserInfo_msg = UserInfo_msg;
    }
}
