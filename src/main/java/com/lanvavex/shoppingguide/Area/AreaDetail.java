/*
 * Shows a shop or guide detail as four tab pages and gives those pages its date range, date mode,
 * type, code and row through public fields. The dates come from the launching intent and the row
 * from DATA. The filter and switch actions are started for result and handled in onActivityResult,
 * where a switch relaunches this activity with the new row and the current dates. alert_customize
 * chains two date pickers and sends the chosen range to the performance page, or restores that
 * page's state on cancel or on an invalid range.
 */
package com.lanvavex.shoppingguide.Area;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 店铺/导购详情: 业绩、商品、员工、会员四页. DATA is the shop (TYPE 5) or guide (TYPE 6) row as JSON
 * text with "code", "name" and "dept"; the pages read the public fields below.
 */
public class AreaDetail extends AppCompatActivity {

    /**
     * The custom-date mode that alert_customize sets once a valid range is picked.
     */
    private static final int MODE_CUSTOMIZE = 4;
    /**
     * The type value for shops, which gets the filter button, the shop staff page and the
     * DATA_DEPT switch list; any other type gets the guide versions.
     */
    private static final int TYPE_DEPT = 5;
    private static final int REQUEST_FILTER = 0;
    private static final int REQUEST_SWITCH = 1;

    /**
     * Read by the pages. When a custom range is accepted the Calendars are replaced, not changed
     * in place.
     */
    public Calendar DATE_BEGIN, DATE_END;
    public int MODE_CURRENT;
    public int TYPE_WHICH;
    public String CODE;
    public JsonObject DATA;

    private TextView title, text_switch;
    private ImageView back, filter;
    private ViewPager content_viewPager;
    private TabLayout tabLayout;
    /**
     * Kept in its own field, as well as in mFragments, so that results and date dialogs can call
     * its methods directly.
     */
    private AreaDetail_Achieve achieve = new AreaDetail_Achieve();
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private String[] mTitles = {"业绩", "商品", "员工", "会员"};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_detail);
        SysApplication.getInstance().addActivity(this);

        MODE_CURRENT = getIntent().getIntExtra("DATE_MODE", 0);
        DATE_BEGIN = (Calendar) getIntent().getSerializableExtra("DATE_BEGIN");
        DATE_END = (Calendar) getIntent().getSerializableExtra("DATE_END");
        // If either date is missing, both become the current time, so a half-given range is
        // dropped.
        if (DATE_BEGIN == null || DATE_END == null) {
            DATE_BEGIN = Calendar.getInstance();
            DATE_END = Calendar.getInstance();
        }
        // With no TYPE extra the screen is treated as a shop.
        TYPE_WHICH = getIntent().getIntExtra("TYPE", TYPE_DEPT);
        // DATA must be JSON object text with a "code" member, and CODE is taken from it.
        DATA = new JsonParser().parse(getIntent().getStringExtra("DATA")).getAsJsonObject();
        CODE = DATA.get("code").getAsString();

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        filter = (ImageView) findViewById(R.id.action_pos1);
        text_switch = (TextView) findViewById(R.id.text_pos1);
        content_viewPager = (ViewPager) findViewById(R.id.content_viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        toolbarInit();
        pagerInit();
    }

    private void toolbarInit() {
        // A row without "name" leaves the title empty.
        title.setText(DATA.has("name") ? DATA.get("name").getAsString() : "");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 条件筛选只作用于店铺业绩 (AreaDetail_Achieve 只在店铺类型下发送筛选条件)
        if (TYPE_WHICH == TYPE_DEPT) {
            filter.setVisibility(View.VISIBLE);
            filter.setImageResource(R.drawable.setlevel);
            filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(AreaDetail.this, ConditionFilter.class), REQUEST_FILTER);
                }
            });
        }
        // 可切换的店铺/导购多于一个时才显示切换
        String range = getIntent().getStringExtra(TYPE_WHICH == TYPE_DEPT ? "DATA_DEPT" : "DATA_GUID");
        try {
            JsonArray rangeJson = new JsonParser().parse(range).getAsJsonArray();
            if (rangeJson.size() > 1) {
                text_switch.setVisibility(View.VISIBLE);
                text_switch.setText("切换");
                text_switch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AreaDetail.this, SearchSomething.class);
                        intent.putExtra("TYPE", TYPE_WHICH);
                        startActivityForResult(intent, REQUEST_SWITCH);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    private void pagerInit() {
        mFragments.add(achieve);
        mFragments.add(new AreaDetail_Product());
        mFragments.add(TYPE_WHICH == TYPE_DEPT ? new AreaDetail_Stuff_Dept() : new AreaDetail_Stuff_Guid());
        mFragments.add(new AreaDetail_Vip());
        // With four pages the limit is 3, so every page stays in memory once it has been created.
        content_viewPager.setOffscreenPageLimit(mFragments.size() - 1);
        content_viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are indexed in the same order that the fragments were added.
                return mTitles[position];
            }
        });
        tabLayout.setupWithViewPager(content_viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_FILTER) {
            // 新的筛选条件在下一次业绩请求时读取
            achieve.dataInit(DATE_BEGIN, DATE_END, MODE_CURRENT + 1);
        } else if (requestCode == REQUEST_SWITCH) {
            // 导购行不带所属店铺时沿用当前的店铺
            JsonObject temp = new JsonParser().parse(data.getStringExtra("DATA")).getAsJsonObject();
            if (temp.get("dept") == null) {
                temp.addProperty("dept", DATA.get("dept").getAsString());
            }
            // Copies the current intent so that TYPE and the switch lists carry over, then
            // overrides the dates, mode and row. This activity finishes, so only the new one
            // remains.
            Intent intent = new Intent(getIntent());
            intent.putExtra("DATE_MODE", MODE_CURRENT);
            intent.putExtra("DATE_BEGIN", DATE_BEGIN);
            intent.putExtra("DATE_END", DATE_END);
            intent.putExtra("DATA", String.valueOf(temp));
            startActivity(intent);
            finish();
        }
    }

    /**
     * 自定义日期: 先选开始日期，再选结束日期，然后按自定义模式重新加载业绩. 取消时恢复当前模式.
     */
    public void alert_customize() {
        // Works on clones, so DATE_BEGIN and DATE_END stay as they are until both dates are
        // accepted.
        final Calendar begin = (Calendar) DATE_BEGIN.clone();
        final Calendar end = (Calendar) DATE_END.clone();
        // Used by both dialogs and by the invalid-range path. In custom mode it sends the current
        // custom range again; otherwise it switches the performance page back to the current mode.
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (MODE_CURRENT == MODE_CUSTOMIZE) {
                    achieve.updateDate(DATE_BEGIN, DATE_END);
                } else {
                    achieve.toggleDateMode(MODE_CURRENT);
                }
            }
        };
        DatePickerDialog beginDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Begin is set to 00:00:00 and end to 23:59:59, so the range covers whole days.
                // Picking the same day twice gives a one-day range, which passes the before check.
                begin.set(year, month, day, 0, 0, 0);
                DatePickerDialog endDialog = new DatePickerDialog(AreaDetail.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        end.set(year, month, day, 23, 59, 59);
                        // An end earlier than begin is rejected before any field changes, and is
                        // then handled like a cancel.
                        if (end.before(begin)) {
                            T.showShort(AreaDetail.this, "结束日期不能早于开始日期");
                            cancel.onCancel(null);
                            return;
                        }
                        MODE_CURRENT = MODE_CUSTOMIZE;
                        DATE_BEGIN = begin;
                        DATE_END = end;
                        achieve.updateDate(begin, end);
                    }
                }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
                endDialog.setTitle("结束日期");
                endDialog.setOnCancelListener(cancel);
                endDialog.show();
            }
        }, begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH));
        beginDialog.setTitle("开始日期");
        beginDialog.setOnCancelListener(cancel);
        if (!isFinishing()) beginDialog.show();
    }
}
