/*
 * Shows a two-tab pager whose pages inflate the bound and unbound company layouts. The "ACTION"
 * string extra decides the title and what leaving does: "ChooseCompany" sends the task to the
 * background on back, "ChangeCompanyNoBack" hides the back icon and also backgrounds the task, and
 * any other value simply finishes. SectionsPagerAdapter hands each PlaceholderFragment a 1-based
 * section number that picks its layout.
 */
package com.lanvavex.shoppingguide.Me;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;

public class ChangeCompanyActivity extends AppCompatActivity {

    private Bundle bundle;
    /**
     * Read from the intent in viewInit and compared by equals, so the intent must carry extras
     * with an "ACTION" string.
     */
    private String action;

    private SectionsPagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tab;

    private TextView text_title;
    private ImageView action_goBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_changecompany);
        SysApplication.getInstance().addActivity(this);
        viewInit();
    }

    private void viewInit() {
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.container);
        tab = (TabLayout) findViewById(R.id.tabs);
        text_title = (TextView) findViewById(R.id.text_title);
        action_goBack = (ImageView) findViewById(R.id.action_goBack);
        bundle = this.getIntent().getExtras();
        action = bundle.getString("ACTION");
        pager.setAdapter(adapter);
        // The tab labels come from SectionsPagerAdapter.getPageTitle.
        tab.setupWithViewPager(pager);
        action_goBack.setVisibility(View.VISIBLE);
        if (action.equals("ChooseCompany")) {
            text_title.setText("选择公司");
        } else {
            text_title.setText("切换公司");
        }

        if (action.equals("ChangeCompanyNoBack")) {
            action_goBack.setVisibility(View.GONE);
        }
        // The click handler repeats the "ChangeCompanyNoBack" check, so a click cannot close the
        // screen in that mode even though the icon is already hidden.
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!action.equals("ChangeCompanyNoBack")) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        if (action.equals("ChooseCompany")) {
            text_title.setText("选择公司");
            // moveTaskToBack(true) backgrounds the whole task instead of closing this screen, so
            // back never returns to the previous activity here.
            this.moveTaskToBack(true);
        } else {
            text_title.setText("切换公司");
            if (action.equals("ChangeCompanyNoBack")) {
                this.moveTaskToBack(true);
            } else {
                this.finish();
            }
        }
    }


    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The section number is stored in the arguments so it is available again when the fragment
         * is recreated.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int i = getArguments().getInt(ARG_SECTION_NUMBER);
            View view = null;
            // Only sections 1 and 2 inflate a layout; any other number returns a null view.
            switch (i) {
                case 1:
                    view = inflater.inflate(R.layout.me_changecompany_binded, container, false);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.me_changecompany_bindless, container, false);
                    break;
            }
            return view;
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to section 1 (bound layout) and position 1 to section 2 (unbound
            // layout).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles match getItem's mapping; any other position gets an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = "已绑定";
                    break;
                case 1:
                    title = "未绑定";
                    break;
            }
            return title;
        }
    }



}
