package com.lanvavex.shoppingguide.Community.customer.experience;

/**
 * 会员优惠券（VIPCOUPONINFO 的一行）：名称、张数和券面背景图地址。
 */
public class CouponEntity {
    private String title;
    private int amount;
    private String background;

    public String getTitle() {
        return title;
    }

    public int getAmount() {
        return amount;
    }

    public String getBackground() {
        return background;
    }
}
