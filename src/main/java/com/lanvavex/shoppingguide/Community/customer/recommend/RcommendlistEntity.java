/*
 * Serializable entry of a recommendation list, holding vip fields, two double money amounts and
 * two Boolean flags, all read and written through accessors.
 */
package com.lanvavex.shoppingguide.Community.customer.recommend;

import java.io.Serializable;

public class RcommendlistEntity implements Serializable{
    private String vipCode;
    private String message;
    private String affair;
    /**
     * Both amounts default to 0.0, so an amount that was never set reads the same as one set to
     * zero.
     */
    private double planMoney;
    private double outPutMoney;
    private String vipImg;
    private String vipName;
    private Boolean isVisible = false;//点击名字旁隐藏事件显示
    /**
     * Both flags are Boolean objects set to false at creation, so the getters return false rather
     * than null until a setter runs; a setter given null makes the getter return null, and
     * unboxing that into a boolean throws a NullPointerException.
     */
    private Boolean isCheck = false;
    public String getVipImg() {
        return vipImg;
    }

    public void setVipImg(String vipImg) {
        this.vipImg = vipImg;
    }

    public String getVipName() {
        return vipName;
    }

    public void setVipName(String vipName) {
        this.vipName = vipName;
    }

    /**
     * The accessors drop the is prefix, so bean tools report the properties visible and check
     * rather than the field names.
     */
    public Boolean getVisible() {
        return isVisible;
    }

    public void setVisible(Boolean visible) {
        isVisible = visible;
    }

    public Boolean getCheck() {
        return isCheck;
    }

    public void setCheck(Boolean check) {
        isCheck = check;
    }

    public void setVipCode(String vipCode) {
        this.vipCode = vipCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAffair(String affair) {
        this.affair = affair;
    }

    public void setPlanMoney(double planMoney) {
        this.planMoney = planMoney;
    }

    public void setOutPutMoney(double outPutMoney) {
        this.outPutMoney = outPutMoney;
    }

    public String getVipCode() {
        return vipCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAffair() {
        return affair;
    }

    public double getPlanMoney() {
        return planMoney;
    }

    public double getOutPutMoney() {
        return outPutMoney;
    }
}
