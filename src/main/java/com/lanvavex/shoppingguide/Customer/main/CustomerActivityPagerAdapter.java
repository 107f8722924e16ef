/*
 * Supplies the three pages of the customer screen in tab order, namely recommendations, members
 * and followers, along with their tab titles. getItem builds a new fragment on each call, and
 * FragmentStatePagerAdapter decides when pages are created or destroyed.
 */
package com.lanvavex.shoppingguide.Customer.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanvavex.shoppingguide.Customer.main.customer.CustomerFragment;
import com.lanvavex.shoppingguide.Customer.main.follower.FollowerFragment;
import com.lanvavex.shoppingguide.Customer.main.recommend.RecommendFragment;

public class CustomerActivityPagerAdapter extends FragmentStatePagerAdapter {

    public CustomerActivityPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch(position){
            case 0:
                fragment = RecommendFragment.newInstance();
                break;
            case 1:
                fragment = CustomerFragment.newInstance();
                break;
            case 2:
                fragment = FollowerFragment.newInstance();
                break;
            // Positions outside 0 to 2 give null, but getCount limits the pager to those three
            // positions.
            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence result;
        switch(position){
            case 0:
                result = "推荐";
                break;
            case 1:
                result = "会员";
                break;
            case 2:
                result = "粉丝";
                break;
            default:
                // Unknown positions fall back to the base class title.
                result = super.getPageTitle(position);
        }
        return result;
    }

    @Override
    public int getCount() {
        // This count must match the cases handled in both getItem and getPageTitle.
        return 3;
    }
}
