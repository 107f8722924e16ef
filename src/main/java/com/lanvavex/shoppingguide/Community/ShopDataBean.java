/*
 * Models a status reply (flag, date and message strings) that carries three lists of row objects,
 * each a plain holder of String fields with getters and setters. The bean implements Android's
 * Parcelable. writeToParcel writes the three status strings in a fixed order, and the protected
 * Parcel constructor, reached through CREATOR, reads them back in that same order. The lists exist
 * only on the original instance, so a copy rebuilt from a Parcel has all three lists null. None of
 * the nested row classes holds logic, so every value arrives and leaves as text.
 */
package com.lanvavex.shoppingguide.Community;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ShopDataBean implements Parcelable {

    /**
     * These three status strings are the only state that survives parceling; any of them may be
     * null, and Parcel's writeString/readString carry a null through unchanged.
     */
    private String Ret_flag;
    private String Ret_date;
    private String Ret_msg;
    /**
     * The lists start null and stay null until a setter assigns them. A bean rebuilt by CREATOR
     * always has them null, so code that reads a bean passed through an Intent or Bundle must
     * check for null before iterating.
     */
    private List<DchomeMsg> dchome_msg;
    private List<DcdeptMsg> dcdept_msg;
    private List<DcoperMsg> dcoper_msg;

    /**
     * Reads the strings in exactly the order writeToParcel wrote them. Parcel is positional, so
     * adding, removing or swapping a field in one method without the other shifts every later
     * value into the wrong field.
     */
    protected ShopDataBean(Parcel in) {
        Ret_flag = in.readString();
        Ret_date = in.readString();
        Ret_msg = in.readString();
    }

    // Only the status fields are parceled; the message lists are not.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is flag, then date, then message. The row classes implement no interface, so
        // Parcel has no way to write their lists as they stand.
        dest.writeString(Ret_flag);
        dest.writeString(Ret_date);
        dest.writeString(Ret_msg);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the flattened content holds no file descriptors, which fits since
        // only strings are written.
        return 0;
    }

    /**
     * Android finds this field by reflection under the exact name CREATOR when it unparcels, so it
     * must stay public static final with that name or unparcelling throws.
     */
    public static final Creator<ShopDataBean> CREATOR = new Creator<ShopDataBean>() {
        @Override
        public ShopDataBean createFromParcel(Parcel in) {
            return new ShopDataBean(in);
        }

        @Override
        public ShopDataBean[] newArray(int size) {
            // Returns an array of nulls of the requested length, which the framework then fills
            // when it unparcels arrays of this type.
            return new ShopDataBean[size];
        }
    };

    /**
     * The getters return the stored references and the setters store them, with no copying in
     * either direction. A list obtained from a list getter is the same object the setter received,
     * so edits through it change this bean.
     */
    public String getRet_flag() {
        return Ret_flag;
    }

    public void setRet_flag(String ret_flag) {
        Ret_flag = ret_flag;
    }

    public String getRet_date() {
        return Ret_date;
    }

    public void setRet_date(String ret_date) {
        Ret_date = ret_date;
    }

    public String getRet_msg() {
        return Ret_msg;
    }

    public void setRet_msg(String ret_msg) {
        Ret_msg = ret_msg;
    }

    public List<DchomeMsg> getDchome_msg() {
        return dchome_msg;
    }

    public void setDchome_msg(List<DchomeMsg> dchome_msg) {
        this.dchome_msg = dchome_msg;
    }

    public List<DcdeptMsg> getDcdept_msg() {
        return dcdept_msg;
    }

    public void setDcdept_msg(List<DcdeptMsg> dcdept_msg) {
        this.dcdept_msg = dcdept_msg;
    }

    public List<DcoperMsg> getDcoper_msg() {
        return dcoper_msg;
    }

    public void setDcoper_msg(List<DcoperMsg> dcoper_msg) {
        this.dcoper_msg = dcoper_msg;
    }

    /**
     * This is a non-static inner class, so every instance keeps a hidden reference to an enclosing
     * ShopDataBean, and outside code can only create one as outer.new DchomeMsg(). It is not
     * Parcelable either. Fields such as salemoney, discount and vipratio are Strings, so any
     * arithmetic on them needs parsing first, with an exception if the text is not numeric.
     */
    public class DchomeMsg {

        private String shop;
        private String oper;
        private String salemoney;
        private String complete;
        private String amount;
        private String related;
        private String percapita;
        private String yoyrose;
        private String factsalemoney;
        private String factcomplete;
        private String discount;
        private String vipratio;

        public String getFactsalemoney() {
            return factsalemoney;
        }

        public void setFactsalemoney(String factsalemoney) {
            this.factsalemoney = factsalemoney;
        }

        public String getFactcomplete() {
            return factcomplete;
        }

        public void setFactcomplete(String factcomplete) {
            this.factcomplete = factcomplete;
        }

        public String getSalemoney() {
            return salemoney;
        }

        public void setSalemoney(String salemoney) {
            this.salemoney = salemoney;
        }

        public String getComplete() {
            return complete;
        }

        public void setComplete(String complete) {
            this.complete = complete;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getShop() {
            return shop;
        }

        public void setShop(String shop) {
            this.shop = shop;
        }

        public String getOper() {
            return oper;
        }

        public void setOper(String oper) {
            this.oper = oper;
        }

        public String getVipratio() {
            return vipratio;
        }

        public void setVipratio(String vipratio) {
            this.vipratio = vipratio;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getRelated() {
            return related;
        }

        public void setRelated(String related) {
            this.related = related;
        }

        public String getPercapita() {
            return percapita;
        }

        public void setPercapita(String percapita) {
            this.percapita = percapita;
        }

        public String getYoyrose() {
            return yoyrose;
        }

        public void setYoyrose(String yoyrose) {
            this.yoyrose = yoyrose;
        }

    }

    /**
     * Shares its first eight field names with DcoperMsg and adds factdiscount and factsamemoney.
     * The two classes have no common supertype, so a field added to one does not appear in the
     * other, and code cannot treat the two lists uniformly without copying.
     */
    public class DcdeptMsg {

        private String dept;
        private String name;
        private String code;
        private String salemoney;
        private String discount;
        private String pm;
        private String pyszm;
        private String stat;
        private String factdiscount;
        private String factsamemoney;

        public String getFactsamemoney() {
            return factsamemoney;
        }

        public void setFactsamemoney(String factsamemoney) {
            this.factsamemoney = factsamemoney;
        }

        public String getFactdiscount() {
            return factdiscount;
        }

        public void setFactdiscount(String factdiscount) {
            this.factdiscount = factdiscount;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSalemoney() {
            return salemoney;
        }

        public void setSalemoney(String salemoney) {
            this.salemoney = salemoney;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getPm() {
            return pm;
        }

        public void setPm(String pm) {
            this.pm = pm;
        }

        public String getPyszm() {
            return pyszm;
        }

        public void setPyszm(String pyszm) {
            this.pyszm = pyszm;
        }

        public String getDept() {
            return dept;
        }

        public void setDept(String dept) {
            this.dept = dept;
        }

        public String getStat() {
            return stat;
        }

        public void setStat(String stat) {
            this.stat = stat;
        }

    }

    /**
     * Has the same eight String fields as DcdeptMsg but lacks its two fact fields. It is also a
     * non-static inner class and follows the same enclosing-instance rule as DchomeMsg.
     */
    public class DcoperMsg {

        private String dept;
        private String name;
        private String code;
        private String salemoney;
        private String discount;
        private String pm;
        private String pyszm;
        private String stat;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSalemoney() {
            return salemoney;
        }

        public void setSalemoney(String salemoney) {
            this.salemoney = salemoney;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getPm() {
            return pm;
        }

        public void setPm(String pm) {
            this.pm = pm;
        }

        public String getPyszm() {
            return pyszm;
        }

        public void setPyszm(String pyszm) {
            this.pyszm = pyszm;
        }

        public String getDept() {
            return dept;
        }

        public void setDept(String dept) {
            this.dept = dept;
        }

        public String getStat() {
            return stat;
        }

        public void setStat(String stat) {
            this.stat = stat;
        }

    }
}
