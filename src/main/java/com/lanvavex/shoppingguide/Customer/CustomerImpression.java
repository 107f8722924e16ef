/*
 * Shows two tabbed impression pages for one member. The intent's "vipcode" and "editable" (false
 * by default) are copied into a Bundle used as the arguments of both ImpressionCharacteristic and
 * ImpressionEvent. A FragmentPagerAdapter serves these fragments to a ViewPager, and a TabLayout
 * is linked to that pager. The activity registers with SysApplication on create and unregisters on
 * destroy.
 */
package com.lanvavex.shoppingguide.Customer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;

import java.util.ArrayList;

public class CustomerImpression extends AppCompatActivity {
    private TextView text_title;
    private ImageView image_goback;

    private SectionsPagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_impression);

        SysApplication.getInstance().addActivity(this);

        toolbarInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText("会员印象");

        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabBarInit();
    }

    private ArrayList<Fragment> getList() {
        ArrayList<Fragment> list = new ArrayList<>();

        // The same Bundle instance is passed to both fragments.
        Bundle args = new Bundle();
        args.putString("vipcode", getIntent().getStringExtra("vipcode"));
        args.putBoolean("editable", getIntent().getBooleanExtra("editable", false));

        ImpressionCharacteristic impressionCharacteristic = new ImpressionCharacteristic();
        impressionCharacteristic.setArguments(args);
        ImpressionEvent impressionEvent = new ImpressionEvent();
        impressionEvent.setArguments(args);

        // The order of this list sets the tab positions 0 and 1, which must match the titles in
        // getPageTitle.
        list.add(impressionCharacteristic);
        list.add(impressionEvent);

        return list;
    }

    private void tabBarInit() {
        adapter = new SectionsPagerAdapter(getSupportFragmentManager(), getList());

        pager = (ViewPager) findViewById(R.id.container);
        tab = (TabLayout) findViewById(R.id.tabs);

        pager.setAdapter(adapter);
        // Builds the tabs from the adapter's page count and titles, so the adapter must be set on
        // the pager first.
        tab.setupWithViewPager(pager);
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
            // The count is fixed and must equal the size of the list from getList, or getItem
            // would go out of range.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 gets an empty title.
            String s = "";
            switch (position) {
                case 0:
                    s = "特征印象";
                    break;
                case 1:
                    s = "事件印象";
                    break;
            }
            return s;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
