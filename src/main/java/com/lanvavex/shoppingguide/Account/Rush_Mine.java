/*
 * Shows the operator's own grab orders in three swipeable tabs, one Rush_Mine_Item fragment per
 * order state. getFragments builds the fragments and gives each one an ARGS of 0 and a TYPE of
 * "waitship", "waitsign" or "complete". SectionsPagerAdapter serves them by position with matching
 * tab titles, and the TabLayout takes its tabs from that adapter.
 */
package com.lanvavex.shoppingguide.Account;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;

import java.util.ArrayList;

public class Rush_Mine extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;

    private ViewPager pager;
    private SectionsPagerAdapter adapter;
    private TabLayout tab;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_rush_mine);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);

        pager = (ViewPager) findViewById(R.id.container);
        tab = (TabLayout) findViewById(R.id.tabs);

        // toolbarInit also sets up the pager and tabs, so it must run after both views have been
        // found.
        toolbarInit();
    }

    private void toolbarInit() {
        text_title.setText("SSP订单查询");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabBarInit();
    }

    private void tabBarInit() {
        adapter = new SectionsPagerAdapter(getSupportFragmentManager(),
                getFragments());
        pager.setAdapter(adapter);

        // Builds one tab per adapter page, using getPageTitle for the labels.
        tab.setupWithViewPager(pager);
    }

    /**
     * List order must match the title positions: 0 is "waitship", 1 is "waitsign" and 2 is
     * "complete".
     */
    private ArrayList<Fragment> getFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        Rush_Mine_Item item0 = new Rush_Mine_Item();
        Rush_Mine_Item item1 = new Rush_Mine_Item();
        Rush_Mine_Item item2 = new Rush_Mine_Item();

        Bundle bundle0 = new Bundle();
        bundle0.putInt("ARGS", 0);
        bundle0.putString("TYPE", "waitship");
        item0.setArguments(bundle0);

        Bundle bundle1 = new Bundle();
        bundle1.putInt("ARGS", 0);
        bundle1.putString("TYPE", "waitsign");
        item1.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("ARGS", 0);
        bundle2.putString("TYPE", "complete");
        item2.setArguments(bundle2);

        fragments.add(item0);
        fragments.add(item1);
        fragments.add(item2);

        return fragments;
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> list;

        public SectionsPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
            super(fm);

            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 3 to match the three fragments from getFragments; changing that list means
            // changing this count and the titles.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "待发运";
                case 1:
                    return "待收货";
                case 2:
                    return "已完成";
            }

            // Only reached for a position outside 0 to 2, which the fixed count of 3 never asks
            // for.
            return "N/A";
        }
    }
}
