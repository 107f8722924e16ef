/*
 * Holds one record's detail values as thirteen String fields and one list of strings, each reached
 * only through its own getter and setter. There is no constructor, validation or derived value, so
 * whatever a caller sets is returned unchanged, and every field reads as null until its setter has
 * run.
 */
package com.lanvavex.shoppingguide.Community.customer.detail;

import java.util.List;

public class DetailsRetdataEntity {
    private String name;
    private String vipcode;
    /**
     * Star is text, so a caller comparing or ordering by it must parse it first.
     */
    private String star;

    /**
     * A single image string kept apart from the img list; the two are set and read independently
     * and nothing keeps them in step.
     */
    private String vipimg;

    private String phoneNum;
    private String birthday;
    private String address;
    private String fgDeptName;
    private String fgDeptCode;
    private String remark;
    private String operaterName;
    private String fenguanOperaterId;
    /**
     * Kept as a String rather than a boolean, so what counts as set is left to whoever reads it.
     */
    private String movePhoneFlag;

    private List<String> img;

    public String getVipimg() {
        return vipimg;
    }

    public void setVipimg(String vipimg) {
        this.vipimg = vipimg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVipcode(String vipcode) {
        this.vipcode = vipcode;
    }

    public void setStar(String star) {
        this.star = star;
    }


    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setOperaterName(String operaterName) {
        this.operaterName = operaterName;
    }

    public void setFenguanOperaterId(String fenguanOperaterId) {
        this.fenguanOperaterId = fenguanOperaterId;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFgDeptName(String fgDeptName) {
        this.fgDeptName = fgDeptName;
    }

    public void setFgDeptCode(String fgDeptCode) {
        this.fgDeptCode = fgDeptCode;
    }


    public void setMovePhoneFlag(String movePhoneFlag) {
        this.movePhoneFlag = movePhoneFlag;
    }

    public String getName() {
        return name;
    }

    public String getVipcode() {
        return vipcode;
    }

    public String getStar() {
        return star;
    }

    public String getRemark() {
        return remark;
    }

    public String getOperaterName() {
        return operaterName;
    }

    public String getFenguanOperaterId() {
        return fenguanOperaterId;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }

    public String getFgDeptName() {
        return fgDeptName;
    }

    public String getFgDeptCode() {
        return fgDeptCode;
    }


    public String getMovePhoneFlag() {
        return movePhoneFlag;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getImg, and passing null leaves the field null.
     */
    public void setImg(List<String> img) {
        this.img = img;
    }

    public List<String> getImg() {
        return img;
    }
}
