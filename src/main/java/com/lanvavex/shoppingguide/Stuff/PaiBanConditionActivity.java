/*
 * Shows a staff member's monthly shift schedule on a calendar, coloring each working day by its
 * shift class and listing a color legend under the calendar. onCreate wires the views, sets up the
 * calendar, then requests the current month. Each month swipe calls requestData again through
 * onMonthChanged. A successful response rebuilds the calendar decorators and legend in
 * initCalendar. Each decorator pairs white day text with an AnnulusSpan that draws a filled circle
 * behind the day in that class's color.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.stuff.PaiBanConEntity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PaiBanConditionActivity extends AppCompatActivity implements View.OnClickListener, OnMonthChangedListener {


    private MaterialCalendarView mCalendarView;
    /**
     * Used only to pick the month of the first request in onCreate; later months come from the
     * calendar's own page.
     */
    private Calendar mCalendar;
    /**
     * Month key sent to the server as six digits, year then month; onMonthChanged builds the same
     * shape by hand.
     */
    private SimpleDateFormat mSimpleDateFormat;
    private TextView mTvtitle;
    private ImageView mIvGoBack;
    private LinearLayout mLlListColor;
    /**
     * The palette has 20 entries, picked by a class's index in getClassNameS(), so a class keeps
     * its color only while the server keeps that list order.
     */
    private String[] mColorList = new String[]{"#64b0dc", "#73d969", "#fe8652", "#fc72a3", "#916afb",
            "#ff8a65", "#4fc3f7", "#ba68c8", "#7986cd", "#4db6ac", "#dce775", "#a1887f", "#90a4ac", "#f36c60", "#4dd0e1", "#91a7ff", "#7986cb", "#9575cd", "#f06292", "#fff176"};
    /**
     * Filled in initView and read by index in requestData: 0 is deptcode, 1 is clientcode, 2 is
     * clientoperaterid.
     */
    private String[] common;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AVLoadingIndicatorView mIndicator;
    private LinearLayout mLLWrap;
    private ScrollView mScrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_paibancon_activity);
        initUi();
        initView();
        // initUi must run first because it creates mCalendar and mSimpleDateFormat, which this
        // line reads.
        requestData(mSimpleDateFormat.format(mCalendar.getTime()));
    }

    private void initUi() {
        mLlListColor = (LinearLayout) findViewById(R.id.ll_list_color);
        mIvGoBack = (ImageView) findViewById(R.id.action_goBack);
        mTvtitle = (TextView) findViewById(R.id.text_title);
        mIndicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        mLLWrap = (LinearLayout) findViewById(R.id.ll_wrap);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        mCalendarView = (MaterialCalendarView) findViewById(R.id.calendar);
        // Each month page change triggers a new request, so the calendar always shows only the
        // loaded month's decorators.
        mCalendarView.setOnMonthChangedListener(this);

        mIvGoBack.setOnClickListener(this);
        mCalendar = Calendar.getInstance();
        mSimpleDateFormat = new SimpleDateFormat("yyyyMM");

    }

    private void initView() {
        common = T.getdeptCommon(new String[3]);
        mIvGoBack.setVisibility(View.VISIBLE);
        mTvtitle.setText("排班表");


        // With selection disabled, the calendar is display-only and tapping a day does nothing.
        mCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        mCalendarView.setWeekDayLabels(new String[]{"日", "一", "二", "三", "四", "五", "六"});
        mCalendarView.setTitleFormatter(new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                StringBuffer buffer = new StringBuffer();
                int yearOne = day.getYear();
                // CalendarDay months are zero-based, so month index 0 is shown as 1月.
                int monthOne = day.getMonth() + 1;
                buffer.append(yearOne).append("年").append(monthOne).append("月");
                return buffer;
            }
        });
    }

    private void requestData(final String month) {
        params = NewApi.getCommonParams(this);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        // The month string goes under the key morth, spelled as the request expects it here.
        params.put("morth", month);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // While loading, the scroll content is hidden and only the spinner shows;
                // onSuccess and onFailure each set both views again.
                mScrollView.setVisibility(View.GONE);
                mIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<PaiBanConEntity>> retData = T.fromJsonArray(content, PaiBanConEntity.class);
                // A response counts as failed when retcode is 0 or retmsg is anything other than
                // "ok"; both must pass before the data is drawn.
                if (retData.getRetcode() == 0 || !retData.getRetmsg().equals("ok")) {
                    // Calling onFailure directly sends server-side errors through the same
                    // hide-views-and-retry dialog as network errors, with retmsg as the message.
                    onFailure(new Throwable(retData.getRetmsg()));
                } else {
                    mScrollView.setVisibility(View.VISIBLE);
                    mIndicator.setVisibility(View.GONE);
                    // Only the first entity of retdata is drawn; any further entries are ignored.
                    initCalendar(retData.getRetdata().get(0));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mScrollView.setVisibility(View.GONE);
                mIndicator.setVisibility(View.GONE);
                T.showDialog(PaiBanConditionActivity.this, error.getMessage())
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry reuses the month captured by this request, not
                                // whatever page the calendar shows now.
                                requestData(month);
                            }
                        }).show();
            }
        };
        StateUtils.requestClient(NewApi.GETOPERSCHEDULING, handler, params);
    }

    private void initCalendar(PaiBanConEntity paiBanConEntity) {
        // This runs once per loaded month, so the previous month's legend rows and decorators are
        // cleared first; otherwise they would pile up across swipes.
        mLlListColor.removeAllViews();
        mCalendarView.removeDecorators();
        List<PaiBanConEntity.OperSchedulingDay> operSchedulingDay = paiBanConEntity.getOperSchedulingDay();
        List<String> classNameS = paiBanConEntity.getClassNameS();
        for (int i = 0; i < classNameS.size(); i++) {
            String name = classNameS.get(i);
            // The class named 休息 gets no decorator and no legend row, but it still uses up its
            // palette index, so later classes keep their colors.
            if (!name.equals("休息")) {
                ArrayList<Date> dates = new ArrayList<>();
                for (PaiBanConEntity.OperSchedulingDay day : operSchedulingDay) {
                    if (day.getClassName().equals(name)) {
                        // Every schedule day whose class name matches is collected; day strings
                        // are parsed with the yyyyMMdd pattern.
                        dates.add(D.stringToDate(day.getDay(), "yyyyMMdd"));
                    }
                }
                mCalendarView.addDecorators(
                        new EventDecorator(dates, mColorList[i])
                );
                View view = LayoutInflater.from(this).inflate(R.layout.paiban_color_list, mLlListColor, false);
                TextView view_color = (TextView) view.findViewById(R.id.view_color);
                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
                view_color.setTextColor(Color.parseColor(mColorList[i]));
                tv_name.setText(name);
                // Only the first row shown has the heading. Later rows use INVISIBLE rather than GONE so
                // they keep its space and the columns line up.
                tv_title.setVisibility(mLlListColor.getChildCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                mLlListColor.addView(view);
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_goBack:
                finish();
                break;
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        int year = date.getYear();
        int month = date.getMonth() + 1;
        String monthStr = date.getMonth() + 1 <= 9 ? "0" + month : month + "";
        // Single-digit months are zero-padded, so month 3 becomes "03" and the key stays six
        // digits, like the yyyyMM format used for the first request.
        requestData(year + monthStr);
    }

    private class EventDecorator implements DayViewDecorator {


        private List<Date> dates;
        private String mColor;

        EventDecorator(List<Date> dates, String color) {
            this.dates = dates;
            mColor = color;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // The match uses Date.equals, so it only hits when the parsed schedule date and the
            // calendar's date carry exactly the same instant, time of day included.
            return dates.contains(day.getDate());
        }

        @Override
        public void decorate(DayViewFacade view) {
            // White text is drawn over the colored circle that AnnulusSpan paints behind it.
            view.addSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")));
            view.addSpan(new AnnulusSpan(mColor));
        }
    }

    private class AnnulusSpan implements LineBackgroundSpan {

        private String color;

        AnnulusSpan(String color) {
            this.color = color;
        }

        @Override
        public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor(color));
            // The circle is centered at half the line's width and height, measured from the canvas
            // origin, and its radius comes from D.dp2px with 16.0F; a new anti-aliased Paint is
            // made on every draw.
            c.drawCircle((right - left) / 2, (bottom - top) / 2, D.dp2px(PaiBanConditionActivity.this, 16.0F), paint);
        }
    }
}
