/*
 * Holds one card's figures as three doubles and an int count, plus memberLevel and background
 * strings, with no logic beyond getters and setters.
 */
package com.lanvavex.shoppingguide.Community.customer.experience;

public class CardEntity {
    private String vipCardId;
    /**
     * Uses double, unlike the same-named float fields of DynRetdataEntity.CardEntity, so values
     * keep roughly fifteen significant digits here; numeric fields default to 0 until set.
     */
    private double point;
    private double storedValue;
    private double rebate;
    private int couponNum;
    /**
     * memberLevel and background have no counterpart in the float-based CardEntity, and they are
     * null until set here.
     */
    private String memberLevel;
    private String background;

    public String getVipCardId() {
        return vipCardId;
    }

    public void setVipCardId(String vipCardId) {
        this.vipCardId = vipCardId;
    }

    public double getPoint() {
        return point;
    }

    public void setPoint(double point) {
        this.point = point;
    }

    public double getStoredValue() {
        return storedValue;
    }

    public void setStoredValue(double storedValue) {
        this.storedValue = storedValue;
    }

    public double getRebate() {
        return rebate;
    }

    public void setRebate(double rebate) {
        this.rebate = rebate;
    }

    public int getCouponNum() {
        return couponNum;
    }

    public void setCouponNum(int couponNum) {
        this.couponNum = couponNum;
    }

    public String getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(String memberLevel) {
        this.memberLevel = memberLevel;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
