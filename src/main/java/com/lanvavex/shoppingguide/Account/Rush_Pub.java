/*
 * Shows four Rush_Mine_Item tabs in a ViewPager tied to a TabLayout, with a title bar whose back
 * button closes the screen. Every tab gets ARGS 1 and one of the types waitaccept, waitship,
 * waitsign or complete, in the same order as the titles getPageTitle returns. The activity
 * registers itself with SysApplication in onCreate and removes itself in onDestroy.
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

public class Rush_Pub extends AppCompatActivity {
	private TextView text_title;
	private ImageView image_goback;
	
	private TabLayout tab;
	private ViewPager pager;
	private SectionsPagerAdapter adapter;
	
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
		
		// toolbarInit sets the title and back button and then calls tabBarInit, so the views must
		// be found before this call.
		toolbarInit();
	}
	private void toolbarInit() {
		text_title.setText("SSP发布查询");
		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rush_Pub.this.finish();
			}
		});
		tabBarInit();
	}
	private void tabBarInit() {
		adapter = new SectionsPagerAdapter(getSupportFragmentManager(),getFragments());
		pager.setAdapter(adapter);
		// The tab labels come from the adapter's getPageTitle, so the adapter has to be set on the
		// pager before this call.
		tab.setupWithViewPager(pager);
	}
	/**
	 * Each fragment gets its own Bundle because one Bundle can hold only one value for "TYPE".
	 */
	private ArrayList<Fragment> getFragments() {
		ArrayList<Fragment> fragments = new ArrayList<>();
		Rush_Mine_Item item1 = new Rush_Mine_Item();
		Rush_Mine_Item item2 = new Rush_Mine_Item();
		Rush_Mine_Item item3 = new Rush_Mine_Item();
		Rush_Mine_Item item4 = new Rush_Mine_Item();
		Bundle args = new Bundle();
		args.putInt("ARGS",1);
		args.putString("TYPE","waitaccept");
		item1.setArguments(args);
		Bundle args2 = new Bundle();
		args2.putInt("ARGS",1);
		args2.putString("TYPE","waitship");
		item2.setArguments(args2);
		Bundle args3 = new Bundle();
		args3.putInt("ARGS",1);
		args3.putString("TYPE","waitsign");
		item3.setArguments(args3);
		Bundle args4 = new Bundle();
		args4.putInt("ARGS",1);
		args4.putString("TYPE","complete");
		item4.setArguments(args4);
		fragments.add(item1);	fragments.add(item2);	fragments.add(item3);fragments.add(item4);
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
			return (Fragment) list.get(position);
		}
		
		@Override
		public int getCount() {
			// This is fixed at 4, so it must match the size of the list built in getFragments.
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String s;
			switch (position) {
				case 0:
					s = "待接单";
					break;
				case 1:
					s = "待发运";
					break;
				case 2:
					s = "待收货";
					break;
				case 3:
					s = "已完成";
					break;
				default:
					// This title is only reached for positions beyond the four tabs.
					s = "N/A";
			}
			return s;
		}
	}
}
