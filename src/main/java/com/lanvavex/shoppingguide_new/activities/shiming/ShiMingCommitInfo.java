/*
 * Mutable holder for one identity submission: plain getters and setters over eleven string fields
 * with no validation or conversion, and isDone judging readiness from the two image URLs alone.
 */
package com.lanvavex.shoppingguide_new.activities.shiming;

import android.text.TextUtils;

/**
 * 实名信息: the front image fills the personal fields and zhengmian_url, the back image the
 * validity fields and fanmian_url.
 */
public class ShiMingCommitInfo {
    private String name;
    private String num;
    private String sex;
    private String birth;
    private String nationality;
    private String address;
    private String issue;
    /**
     * Validity dates are kept as plain strings; nothing here parses or orders them.
     */
    private String start_date;
    private String end_date;
    private String zhengmian_url;
    private String fanmian_url;

    /**
     * Both sides have been read and uploaded.
     */
    public boolean isDone() {
        // Only the two image URLs are checked, so the text fields may still be null when this
        // returns true. TextUtils.isEmpty counts both null and "" as missing, so each side counts
        // only once its URL setter got a non-empty value.
        return !TextUtils.isEmpty(zhengmian_url) && !TextUtils.isEmpty(fanmian_url);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getZhengmian_url() {
        return zhengmian_url;
    }

    public void setZhengmian_url(String zhengmian_url) {
        this.zhengmian_url = zhengmian_url;
    }

    public String getFanmian_url() {
        return fanmian_url;
    }

    public void setFanmian_url(String fanmian_url) {
        this.fanmian_url = fanmian_url;
    }
}
