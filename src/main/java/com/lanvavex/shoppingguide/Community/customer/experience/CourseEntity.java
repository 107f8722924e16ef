package com.lanvavex.shoppingguide.Community.customer.experience;

/**
 * 积分、储值、返利记录（VIPCOURSEINFO 的一行）：事由、时间和变动值（带“-”为减少）。time 也是
 * 翻页时请求下一页的参数。
 */
public class CourseEntity {
    private String title;
    private String time;
    private String occurrence;

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getOccurrence() {
        return occurrence;
    }
}
