/*
 * Holds eight string values that YiShanApiInterceptor reads through its getters on each
 * intercepted form request and prepends to the body, each under a form key spelled exactly like
 * the field name.
 */
package com.lanvavex.shoppingguide_new.bean;

public class BaseInfo {
    /**
     * A null or empty value in any of these fields is left out of the request, because the
     * interceptor's encoder skips such entries instead of sending an empty key=value pair.
     */
    private String plcsysaotkey;
    private String plctimestamp;
    private String plcmhnmsg;
    private String plcusermsg;
    private String plcsysversion;
    private String clientoperaterid;
    private String deptcode;
    private String clientcode;

    /**
     * Getters return null until the matching setter runs; there are no defaults and no validation,
     * so whatever is stored here is sent as is.
     */
    public String getPlcsysaotkey() {
        return plcsysaotkey;
    }

    public void setPlcsysaotkey(String plcsysaotkey) {
        this.plcsysaotkey = plcsysaotkey;
    }

    public String getPlctimestamp() {
        return plctimestamp;
    }

    public void setPlctimestamp(String plctimestamp) {
        this.plctimestamp = plctimestamp;
    }

    public String getPlcmhnmsg() {
        return plcmhnmsg;
    }

    public void setPlcmhnmsg(String plcmhnmsg) {
        this.plcmhnmsg = plcmhnmsg;
    }

    public String getPlcusermsg() {
        return plcusermsg;
    }

    public void setPlcusermsg(String plcusermsg) {
        this.plcusermsg = plcusermsg;
    }

    public String getPlcsysversion() {
        return plcsysversion;
    }

    public void setPlcsysversion(String plcsysversion) {
        this.plcsysversion = plcsysversion;
    }

    public String getClientoperaterid() {
        return clientoperaterid;
    }

    public void setClientoperaterid(String clientoperaterid) {
        this.clientoperaterid = clientoperaterid;
    }

    public String getDeptcode() {
        return deptcode;
    }

    public void setDeptcode(String deptcode) {
        this.deptcode = deptcode;
    }

    public String getClientcode() {
        return clientcode;
    }

    public void setClientcode(String clientcode) {
        this.clientcode = clientcode;
    }
}
