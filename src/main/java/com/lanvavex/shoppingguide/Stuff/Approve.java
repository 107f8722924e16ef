/*
 * Hosts two approval lists as tabs in a ViewPager: a pending list and a finished list. The pending
 * tab's title includes a count. The pending fragment reports that count through change. The
 * activity stores it and calls notifyDataSetChanged, which makes the tabs read their titles from
 * getPageTitle again.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

import java.util.ArrayList;

public class Approve extends AppCompatActivity
        implements WaitApproveFg.IMountListener {

    private TextView text_title;
    private ImageView image_goback;
    private ViewPager content_viewPager;
    private TabLayout tabLayout;

    private ArrayList<Fragment> mFragments;
    private ApproveAdapter mAdapter;
    /**
     * Count shown in the pending tab's title. It stays 0 until the pending fragment reports a
     * value.
     */
    private int aMount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_approve);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        content_viewPager = (ViewPager) findViewById(R.id.content_viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        toolbatInit();
        initView();
    }

    private void initView() {
        // List order sets tab order: index 0 is the pending fragment and index 1 the finished one,
        // matching the cases in getPageTitle.
        mFragments = new ArrayList<>(2);
        WaitApproveFg mWaitApproveFg = new WaitApproveFg();
        EndApproveFg endApproveFg = new EndApproveFg();
        // Registers this activity so the pending fragment's count reaches change.
        mWaitApproveFg.setOnAmountListener(this);
        mFragments.add(mWaitApproveFg);
        mFragments.add(endApproveFg);
        mAdapter = new ApproveAdapter(getSupportFragmentManager());
        content_viewPager.setAdapter(mAdapter);
        // TabLayout takes each tab's text from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(content_viewPager);
    }

    private void toolbatInit() {
        text_title.setText("事务审批");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press simply finishes, the same as the toolbar arrow.
        finish();
    }

    @Override
    public void change(int mount) {
        this.aMount = mount;
        // Notifying the adapter makes the linked TabLayout rebuild its tabs from getPageTitle. For
        // example, change(3) gives the pending tab a title ending in (3).
        mAdapter.notifyDataSetChanged();
    }

    private class ApproveAdapter extends FragmentPagerAdapter {

        public ApproveAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // Returns 0 if the fragment list has not been built yet.
            return mFragments != null ? mFragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence tval;
            switch (position){
                case 0:
                    tval = "待审批"+"("+aMount+")";
                    break;
                case 1:
                    tval = "已审批";
                    break;
                default:
                    // Any position other than the two tabs falls back to the superclass title,
                    // which is null.
                    tval = super.getPageTitle(position);
                    break;
            }
            return tval;
        }
    }
}
