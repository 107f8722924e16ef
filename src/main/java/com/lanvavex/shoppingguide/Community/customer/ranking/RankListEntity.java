package com.lanvavex.shoppingguide.Community.customer.ranking;

/**
 * 排行榜的一行：成绩、姓名、头像地址和名次。
 */
public class RankListEntity {
    private float results;
    private String name;
    private String img;
    private int rank;

    public float getResults() {
        return results;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public int getRank() {
        return rank;
    }
}
