/*
 * Shows a swipeable introduction with one page per row of PAGES, and leaves for LoginActivity when
 * 跳过 or 立即体验 is tapped. WelcomeAdapter inflates the pages, the page-change listener toggles the
 * start button, and onClick sends both buttons to goLoginActivity. The activity registers with
 * SysApplication on create and removes itself on destroy.
 */
package com.lanvavex.shoppingguide.Main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;

/**
 * 欢迎页: SplashActivity opens it on the first launch. A.isFirstLaunch has already stored
 * "FirstLaunch" false by then, so the next launch goes straight on to login. 跳过 or 立即体验 opens
 * LoginActivity.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each row is {title, body} for one page, in page order. The page count and the last-page test
     * both come from PAGES.length, so adding a row adds a page and moves 立即体验 to that new last
     * page.
     */
    private static final String[][] PAGES = {
            {"消息", "会员消息、公司通知与小助手提醒，一处查看，及时回复"},
            {"店务", "签到考勤、排班审批、陈列指引，店铺事务一手掌握"},
            {"会员与结算", "维护会员关系，开单收款、抢单配送，业绩随时可查"}
    };

    private ViewPager pager_welcome;
    private TextView text_skip;
    private Button btn_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_welcome);
        SysApplication.getInstance().addActivity(this);

        pager_welcome = (ViewPager) findViewById(R.id.pager_welcome);
        text_skip = (TextView) findViewById(R.id.text_skip);
        btn_start = (Button) findViewById(R.id.btn_start);

        // onPageSelected does not fire for the first page shown, so until the first swipe the
        // start button's visibility is whatever the layout sets.
        pager_welcome.setAdapter(new WelcomeAdapter());
        pager_welcome.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 立即体验 shows on the last page only.
                btn_start.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        text_skip.setOnClickListener(this);
        btn_start.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_skip:
            case R.id.btn_start:
                goLoginActivity();
                break;
        }
    }

    private void goLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish() takes the welcome page off the back stack, so Back on the login screen does not
        // return here.
        this.finish();
    }

    private class WelcomeAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a view matches its key
            // only when it is that same object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without attaching it to the container, then added by hand
            // below, because the pager expects instantiateItem to add the page itself.
            View page = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.main_welcome_page, container, false);
            ((TextView) page.findViewById(R.id.text_welcome_title)).setText(PAGES[position][0]);
            ((TextView) page.findViewById(R.id.text_welcome_content)).setText(PAGES[position][1]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned, so the cast always holds.
            container.removeView((View) object);
        }
    }
}
