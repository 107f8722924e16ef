/*
 * Holds one coupon query result as plain data: three top-level strings and a list of RetdataBean
 * entries, each entry carrying string codes, two date strings and several double amounts. The
 * class has no logic of its own. Every getter returns exactly what its setter last stored, and
 * nothing validates, parses or copies values on the way in or out. Until a setter runs, String and
 * List fields are null and double fields are 0.0, so callers must handle those defaults.
 */
package com.lanvavex.shoppingguide_new.data.model;

import java.util.List;

public class CouponInfo  {

    private String retcode;
    private String retmsg;
    private String retdatetime;
    /**
     * The getter hands back this same List object rather than a copy, so adding to or removing
     * from the returned list changes what this CouponInfo holds. It stays null until setRetdata is
     * called.
     */
    private List<RetdataBean> retdata;

    public String getRetcode() {
        return retcode;
    }

    public void setRetcode(String retcode) {
        // The parameter shadows the field of the same name, so the this prefix is what makes the
        // assignment reach the field; without it the field would stay null.
        this.retcode = retcode;
    }

    public String getRetmsg() {
        return retmsg;
    }

    public void setRetmsg(String retmsg) {
        this.retmsg = retmsg;
    }

    public String getRetdatetime() {
        return retdatetime;
    }

    public void setRetdatetime(String retdatetime) {
        this.retdatetime = retdatetime;
    }

    public List<RetdataBean> getRetdata() {
        return retdata;
    }

    public void setRetdata(List<RetdataBean> retdata) {
        this.retdata = retdata;
    }

    /**
     * Static nested class, so entries can be built with new CouponInfo.RetdataBean() without any
     * outer CouponInfo instance and then placed in the retdata list.
     */
    public static class RetdataBean {

        private String poscardid;
        private String pwd;
        private String postype;
        private String postypename;
        /**
         * Both dates are kept as raw strings: no format check is made, and nothing ensures
         * begindate comes before enddate.
         */
        private String begindate;
        private String enddate;
        /**
         * Amount fields are double, so arithmetic on them follows binary floating point: adding
         * 0.1 and 0.2 gives 0.30000000000000004, which matters when amounts are summed or compared
         * for equality.
         */
        private double valMoney;
        private String stat;
        private String vipcode;
        private String salecountflag;
        private String groupid;
        private String groupname;
        private String imgurl;
        private String useedfalg;
        /**
         * Like valMoney, these four amounts default to 0.0, so an entry whose setters were never
         * called reads as zero rather than as missing.
         */
        private double factmoney;
        private double virtualmoney;
        private double surplusmoney;
        private double rebate;

        public String getPoscardid() {
            return poscardid;
        }

        public void setPoscardid(String poscardid) {
            this.poscardid = poscardid;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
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

        public String getBegindate() {
            return begindate;
        }

        public void setBegindate(String begindate) {
            this.begindate = begindate;
        }

        public String getEnddate() {
            return enddate;
        }

        public void setEnddate(String enddate) {
            this.enddate = enddate;
        }

        public double getValMoney() {
            return valMoney;
        }

        public void setValMoney(double valMoney) {
            this.valMoney = valMoney;
        }

        public String getStat() {
            return stat;
        }

        public void setStat(String stat) {
            this.stat = stat;
        }

        public String getVipcode() {
            return vipcode;
        }

        public void setVipcode(String vipcode) {
            this.vipcode = vipcode;
        }

        public String getSalecountflag() {
            return salecountflag;
        }

        public void setSalecountflag(String salecountflag) {
            this.salecountflag = salecountflag;
        }

        public String getGroupid() {
            return groupid;
        }

        public void setGroupid(String groupid) {
            this.groupid = groupid;
        }

        public String getGroupname() {
            return groupname;
        }

        public void setGroupname(String groupname) {
            this.groupname = groupname;
        }

        public String getImgurl() {
            return imgurl;
        }

        public void setImgurl(String imgurl) {
            this.imgurl = imgurl;
        }

        public String getUseedfalg() {
            return useedfalg;
        }

        public void setUseedfalg(String useedfalg) {
            this.useedfalg = useedfalg;
        }

        public double getFactmoney() {
            return factmoney;
        }

        public void setFactmoney(double factmoney) {
            this.factmoney = factmoney;
        }

        public double getVirtualmoney() {
            return virtualmoney;
        }

        public void setVirtualmoney(double virtualmoney) {
            this.virtualmoney = virtualmoney;
        }

        public double getSurplusmoney() {
            return surplusmoney;
        }

        public void setSurplusmoney(double surplusmoney) {
            this.surplusmoney = surplusmoney;
        }

        public double getRebate() {
            return rebate;
        }

        public void setRebate(double rebate) {
            this.rebate = rebate;
        }
    }
}
