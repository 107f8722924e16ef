/*
 * Adds page titles to the TopCardViewPager's views. getPageTitle returns titles[position], so
 * titles needs at least one entry per view, or the lookup throws ArrayIndexOutOfBoundsException.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking;

import android.view.View;

import com.lanvavex.shoppingguide.Customer.main.experience.TopCardViewPager;

import java.util.List;

/**
 * 排行榜的四页列表，每页带标题（TabLayout.setupWithViewPager 读取）。
 */
public class ViewPagerAdapter extends TopCardViewPager {
    private String[] titles;

    public ViewPagerAdapter(List<View> views, String[] titles) {
        super(views);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
