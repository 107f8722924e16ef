package com.lanvavex.shoppingguide.Community.customer.recommend;

/**
 * 推荐页顶部的两项业绩（RECOMMENDSALERK）：说明和数值都按文字显示。
 */
public class RemRanking {
    private String remark1;
    private String remark2;
    private String val1;
    private String val2;

    public String getRemark1() {
        return remark1;
    }

    public String getRemark2() {
        return remark2;
    }

    public String getVal1() {
        return val1;
    }

    public String getVal2() {
        return val2;
    }
}
