/*
 * Serializable holder for one button's settings, filled through setters and read back through
 * getters, with no checks and no link between its six fields.
 */
package com.lanvavex.shoppingguide.Community.customer.recommend;

import java.io.Serializable;

/*
* 客户推荐的button信息
*
* */
public class RcommendBtnEntity implements Serializable {
    private String checkEvent;
    private String eventType;
    private String buttonTitle;
    private String defaultTemplate;
    private String noo;
    /**
     * Primitive long, so it reads 0 until set and cannot show a missing value the way the String
     * fields do with null.
     */
    private long reCheck_Interval;
    public void setCheckEvent(String checkEvent) {
        this.checkEvent = checkEvent;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public void setDefaultTemplate(String defaultTemplate) {
        this.defaultTemplate = defaultTemplate;
    }

    public void setNoo(String noo) {
        this.noo = noo;
    }

    public void setReCheck_Interval(long reCheck_Interval) {
        this.reCheck_Interval = reCheck_Interval;
    }

    public String getCheckEvent() {
        return checkEvent;
    }

    public String getEventType() {
        return eventType;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getDefaultTemplate() {
        return defaultTemplate;
    }

    public String getNoo() {
        return noo;
    }

    /**
     * The accessor name keeps the underscore, so reflection-based bean tools see the property as
     * reCheck_Interval, and renaming the method changes that property name.
     */
    public long getReCheck_Interval() {
        return reCheck_Interval;
    }
}
