/*
 * Holds seven string values and implements Parcelable so an instance can travel inside an Intent
 * or Bundle between Android components. writeToParcel writes the fields in one fixed order and the
 * Parcel constructor reads them back in that same order. Parcel strings carry no keys, so the two
 * sequences must stay in step; a new field has to be added at the same position in both.
 */
package com.lanvavex.shoppingguide_new.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ShiMingBean implements Parcelable{
    private String wxAppID;
    private String WxOpenid;
    private String ExplainUrl;
    private String mini_program_key;
    private String id;
    private String realName;
    private String withdrawflag;

    public ShiMingBean() {
    }

    /**
     * Each readString consumes the next string written by writeToParcel, so this order mirrors
     * that method line for line.
     */
    protected ShiMingBean(Parcel in) {
        wxAppID = in.readString();
        WxOpenid = in.readString();
        ExplainUrl = in.readString();
        mini_program_key = in.readString();
        id = in.readString();
        realName = in.readString();
        withdrawflag = in.readString();
    }

    /**
     * Android finds this factory by reflection, so it must stay public, static, final and named
     * CREATOR, or unparceling fails at runtime.
     */
    public static final Creator<ShiMingBean> CREATOR = new Creator<ShiMingBean>() {
        @Override
        public ShiMingBean createFromParcel(Parcel in) {
            return new ShiMingBean(in);
        }

        @Override
        public ShiMingBean[] newArray(int size) {
            return new ShiMingBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which is true because only strings are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping any two writes here without swapping the matching reads would silently hand one
        // field's value to another on the receiving side.
        dest.writeString(wxAppID);
        dest.writeString(WxOpenid);
        dest.writeString(ExplainUrl);
        dest.writeString(mini_program_key);
        dest.writeString(id);
        dest.writeString(realName);
        dest.writeString(withdrawflag);
    }

    public String getWithdrawflag() {
        return withdrawflag;
    }

    public void setWithdrawflag(String withdrawflag) {
        this.withdrawflag = withdrawflag;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWxAppID() {
        return wxAppID;
    }

    public void setWxAppID(String wxAppID) {
        this.wxAppID = wxAppID;
    }

    public String getWxOpenid() {
        return WxOpenid;
    }

    public void setWxOpenid(String wxOpenid) {
        WxOpenid = wxOpenid;
    }

    public String getExplainUrl() {
        return ExplainUrl;
    }

    public void setExplainUrl(String explainUrl) {
        ExplainUrl = explainUrl;
    }

    public String getMini_program_key() {
        return mini_program_key;
    }

    public void setMini_program_key(String mini_program_key) {
        this.mini_program_key = mini_program_key;
    }
}
