/*
 * Orders shop range rows in descending order by one numeric field, and comparatorType picks the
 * field. Type 0 sorts by sale money, 1 by fact same money, 2 by discount and 3 by fact discount;
 * any other value falls back to sale money.
 */
package com.lanvavex.shoppingguide.Me.shoprange;

import com.lanvavex.shoppingguide.Community.ShopDataBean;

import java.util.Comparator;

public class RangeComparator implements Comparator<ShopDataBean.DcdeptMsg> {
    int comparatorType = 0;

    public void setComparatorType(int comparatorType) {
        this.comparatorType = comparatorType;
    }

    @Override
    public int compare(ShopDataBean.DcdeptMsg o1, ShopDataBean.DcdeptMsg o2) {
        // o2 is compared to o1 to reverse the natural order. For example, with sale money 5 in o1
        // and 3 in o2, the result is -1, so o1 sorts first.
        return comparatorType == 0 ? (Double.valueOf(o2.getSalemoney()).compareTo(Double.valueOf(o1.getSalemoney()))) :
                (comparatorType == 1 ? (Double.valueOf(o2.getFactsamemoney()).compareTo(Double.valueOf(o1.getFactsamemoney()))) :
                        (comparatorType == 2 ? (Double.valueOf(o2.getDiscount()).compareTo(Double.valueOf(o1.getDiscount()))) :
                                (comparatorType == 3 ? (Double.valueOf(o2.getFactdiscount()).compareTo(Double.valueOf(o1.getFactdiscount()))) :
                                        (Double.valueOf(o2.getSalemoney()).compareTo(Double.valueOf(o1.getSalemoney()))))));
    }
}
