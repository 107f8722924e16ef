/*
 * Holds the flag, message text and time string returned after a message is sent, each stored and
 * read back unchanged.
 */
package com.lanvavex.shoppingguide.Community.customer.sendmsg;

/**
 * 发送消息返回消息的封装实体
 * */
public class SendMsgResult {

    /**
     * The flag is a string, so test it as "1".equals(getFlg()), which also copes with null.
     */
    private String flg;//0-失败 1-成功
    private String msg;//消息内容
    private String datetime;//time

    public void setFlg(String flg) {
        this.flg = flg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getFlg() {
        return flg;
    }

    public String getMsg() {
        return msg;
    }

    public String getDatetime() {
        return datetime;
    }
}
