/*
 * Holds one recommendation setting's name, type and on/off state as plain strings; unlike the
 * other recommend entities, it does not implement Serializable.
 */
package com.lanvavex.shoppingguide.Community.customer.recommend;

public class RecSettingEntity {
    private String recommendName;//推荐名称
    private String recommendType;//推荐类型
    private String state;//推荐状态 Y开 N关

    public void setRecommendName(String recommendName) {
        this.recommendName = recommendName;
    }

    public void setRecommendType(String recommendType) {
        this.recommendType = recommendType;
    }

    /**
     * Any string is stored as given, so a value other than Y or N passes unchecked.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getRecommendName() {
        return recommendName;
    }

    public String getRecommendType() {
        return recommendType;
    }

    public String getState() {
        return state;
    }
}
