/*
 * Serializable holder for one recommendation group: its type, name, remark, two money totals,
 * count and order, a button JSON string, and lists of RcommendlistEntity entries and
 * RcommendBtnEntity buttons.
 */
package com.lanvavex.shoppingguide.Community.customer.recommend;

import java.io.Serializable;
import java.util.List;

/**
 * 获取事件接口中的 RETDATA的信息的封装实体
 * */
public class RemRetdataEntity implements Serializable {

    private String recommendType;
    private String recommendName;
    private String remark;
    private double planMoney;
    private double outPutMoney;
    /**
     * num and order default to 0, and nothing in this class sorts by order or checks num against
     * the size of rcommendlist.
     */
    private int num;
    private int order;
    /**
     * buttonJson is kept apart from rcommendbtnfun; no code here parses the string into the list
     * or builds the string from the list, so the two can disagree.
     */
    private String buttonJson;
    /**
     * Both lists stay null until set and are stored by reference, so changes made to a list
     * returned by its getter show up in this entity. Serializing the entity also needs the stored
     * List implementations to be serializable.
     */
    private List<RcommendlistEntity> rcommendlist;
    private List<RcommendBtnEntity> rcommendbtnfun;

    public List<RcommendBtnEntity> getRcommendbtnfun() {
        return rcommendbtnfun;
    }

    public void setRcommendbtnfun(List<RcommendBtnEntity> rcommendbtnfun) {
        this.rcommendbtnfun = rcommendbtnfun;
    }

    public List<RcommendlistEntity> getRcommendlist() {
        return rcommendlist;
    }

    public void setRcommendlist(List<RcommendlistEntity> rcommendlist) {
        this.rcommendlist = rcommendlist;
    }

    public void setRecommendType(String recommendType) {
        this.recommendType = recommendType;
    }

    public void setRecommendName(String recommendName) {
        this.recommendName = recommendName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPlanMoney(double planMoney) {
        this.planMoney = planMoney;
    }

    public void setOutPutMoney(double outPutMoney) {
        this.outPutMoney = outPutMoney;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setButtonJson(String buttonJson) {
        this.buttonJson = buttonJson;
    }

    public String getRecommendType() {
        return recommendType;
    }

    public String getRecommendName() {
        return recommendName;
    }

    public double getPlanMoney() {
        return planMoney;
    }

    public double getOutPutMoney() {
        return outPutMoney;
    }

    public int getNum() {
        return num;
    }

    public int getOrder() {
        return order;
    }

    public String getButtonJson() {
        return buttonJson;
    }
}
