/*
 * Carries one coupon write-off record that DataRepository.hexiaoCoupon turns into JSON with a
 * default Gson instance and wraps in square brackets, so the server receives a one-element JSON
 * array in the coupon_json form field. Gson names the JSON keys after the declared fields, so
 * renaming a field here changes the payload the server sees.
 */
package com.lanvavex.shoppingguide_new.bean;

public class CouponCommit {

    /**
     * A default Gson leaves out fields that are still null, so any value not set before the
     * write-off is absent from the JSON rather than sent as null.
     */
    private String deptcode;
    private String deptname;
    private String postype;
    private String postypename;

    private String salecountflag;

    private String happenno;
    /**
     * Amounts are kept as strings, so Gson emits them as quoted JSON strings such as "10.00"
     * rather than numbers; any rounding or formatting has to happen before the setter is called.
     */
    private String valmoney;
    private String factmoney;
    private String virtualmoney;
    private String remark;
    private String happendate;
    private String typename;

    /**
     * usetype and poscardid go into the same JSON object as the other fields; their declaration
     * order only affects key order in the output.
     */
    private String usetype;

    private String poscardid;

    public String getPoscardid() {
        return poscardid;
    }

    public void setPoscardid(String poscardid) {
        this.poscardid = poscardid;
    }

    public String getUsetype() {
        return usetype;
    }

    public void setUsetype(String usetype) {
        this.usetype = usetype;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getDeptcode() {
        return deptcode;
    }

    public void setDeptcode(String deptcode) {
        this.deptcode = deptcode;
    }

    public String getDeptname() {
        return deptname;
    }

    public void setDeptname(String deptname) {
        this.deptname = deptname;
    }

    public String getPostype() {
        return postype;
    }

    public void setPostype(String postype) {
        this.postype = postype;
    }

    public String getPostypename() {
        return postypename;
    }

    public void setPostypename(String postypename) {
        this.postypename = postypename;
    }

    public String getHappenno() {
        return happenno;
    }

    public void setHappenno(String happenno) {
        this.happenno = happenno;
    }

    public String getValmoney() {
        return valmoney;
    }

    public void setValmoney(String valmoney) {
        this.valmoney = valmoney;
    }

    public String getFactmoney() {
        return factmoney;
    }

    public void setFactmoney(String factmoney) {
        this.factmoney = factmoney;
    }

    public String getVirtualmoney() {
        return virtualmoney;
    }

    public void setVirtualmoney(String virtualmoney) {
        this.virtualmoney = virtualmoney;
    }

    public String getSalecountflag() {
        return salecountflag;
    }

    public void setSalecountflag(String salecountflag) {
        this.salecountflag = salecountflag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getHappendate() {
        return happendate;
    }

    public void setHappendate(String happendate) {
        this.happendate = happendate;
    }

}
