/*
 * Shows a month's staff scheduling overview: a calendar with dots on scheduled days, a store bar
 * chart of target against performance, and a per-employee bar chart. onCreate reads the company,
 * operator and department codes from DB_Get, sets up the toolbar, calendar and charts, then calls
 * getArrangeData for the current month. A successful response is split into four JSON arrays and
 * handed to a 300 ms CountDownTimer, whose onFinish fills the calendar, both charts, empData and
 * classData. Those two lists feed SetLevel from the toolbar menu and ArrangeDetail from a date
 * tap. A RESULT_OK return reloads the month and moves the onboarding intros on, and changing the
 * month reloads too.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.I;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Arrange extends AppCompatActivity implements OnDateSelectedListener {
    private static final int VIEWTYPE_MONTH = 0;
    private static final int VIEWTYPE_WEEK = 1;

    /**
     * Sent to SetLevel as the TYPE extra; nothing in this class changes it from VIEWTYPE_MONTH.
     */
    private int CURRENTVIEWTYPE = VIEWTYPE_MONTH;

    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    /**
     * Created only in countDownTimer, so it stays null until the first successful response.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Holds whichever onboarding intro is showing, so onActivityResult can dismiss it before
     * chaining the next ones.
     */
    private MaterialIntroView.Builder intro;

    private ScrollView mScrollView;
    private AVLoadingIndicatorView indicator;

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_menu;
    private MaterialCalendarView calendarView;
    private HorizontalBarChart comChart;
    private HorizontalBarChart empChart;

    /**
     * Index 0 is the store-level entry holding only "level", the store target as a string, added
     * by makeComChartData. Each later entry is one employee with a non-empty goal, added by
     * makeEmpData. It is null until the first successful load.
     */
    private List<Map<String, Object>> empData;
    /**
     * Class names with empty ones dropped. It is passed to ArrangeDetail and also gates the menu
     * click together with empData.
     */
    private List<String> classData;

    private String clientcode;
    private String clientoperaterid;
    private String deptcode;
    /**
     * Month in yyyyMM form. It is sent to the server and passed to both child screens, so reloads
     * after a child returns use the month being shown.
     */
    private String selectedmonth;
    /**
     * True when the server's classlock value is 1. Both child screens receive it as PERMISSION.
     */
    private boolean permission = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the lists lets the activity release the parsed data. The timer is cancelled so
        // onFinish cannot touch views after destruction.
        if(empData != null || classData != null){
            empData = null;
            classData = null;
        }
        client.cancelRequests(this, true);
        // The try covers the case where no timer was ever created because no request succeeded,
        // which leaves mCountDownTimer null.
        try {
            mCountDownTimer.cancel();
        }catch (Exception e){ }
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_arrange);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView)findViewById(R.id.text_title);
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        image_menu = (ImageView)findViewById(R.id.action_pos1);
        calendarView = (MaterialCalendarView)findViewById(R.id.calendar);
        mScrollView = (ScrollView)findViewById(R.id.scrollView);
        indicator = (AVLoadingIndicatorView)findViewById(R.id.indicator);
        // These codes identify the selected company, operator and department and are sent with
        // every request in getArrangeData.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        selectedmonth = new SimpleDateFormat("yyyyMM").format(new Date());
        comChart = (HorizontalBarChart)findViewById(R.id.comChart);
        empChart = (HorizontalBarChart)findViewById(R.id.empChart);

        // The order matters: the views and codes above must be assigned before these init calls
        // use them, and the charts must be configured before the first response fills them.
        toolbarInit();
        calendarInit();
        chartInit();
        getArrangeData(selectedmonth);
    }

    private void introInit(){
        // Child 1 of the calendar is treated as the month grid. Its touchables are indexed by
        // today's day of month minus one, so on the 15th index 14 is used. An out-of-range index
        // or null intro is caught and no intro is shown.
        ArrayList<View> views = calendarView.getChildAt(1).getTouchables();
        try {
            View view = views.get(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
            intro = I.makeIntro(this, view, R.string.intro_arrange_detail, "ARRANGE_DETAIL", false, true);
            if (intro != null)
            intro.show();
        }catch (Exception e){ }
    }

    private void toolbarInit(){
        text_title.setText(Calendar.getInstance().get(Calendar.YEAR) + "年" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月总览");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_menu.setVisibility(View.VISIBLE);
        image_menu.setImageResource(R.drawable.setlevel);
        image_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists exist only after a successful load has run the timer's onFinish. Taps
                // before that do nothing.
                if(empData != null && classData != null)
                    setLevel();
            }
        });
    }

    private void calendarInit(){
        // With the calendar's own header hidden, the toolbar title shows the month, and
        // onMonthChanged keeps it current.
        calendarView.setTopbarVisible(false);
        calendarView.setSelectionColor(getResources().getColor(R.color.arrangedDot));
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // CalendarDay months are zero-based, so month 2 is displayed as 3. Every swipe
                // triggers a new request for the new month.
                text_title.setText(date.getYear() + "年" + (date.getMonth() + 1) + "月总览");
                selectedmonth = new SimpleDateFormat("yyyyMM").format(date.getDate());
                getArrangeData(selectedmonth);
            }
        });
        calendarView.setSelectedDate(Calendar.getInstance().getTime());
        calendarView.setOnDateChangedListener(this);
    }

    private void chartInit(){
        //comChart
        comChart.setGridBackgroundColor(getResources().getColor(R.color.grey_100));
        comChart.setBackgroundColor(getResources().getColor(R.color.grey_100));
        comChart.setBorderColor(getResources().getColor(R.color.grey_300));
        // The empty description keeps the library's default description text off the chart.
        comChart.setDescription("");
        comChart.setNoDataText("暂无统计数据");
        comChart.setBorderWidth(1);
        comChart.setDrawBorders(true);
        comChart.setPinchZoom(false);
        comChart.setDoubleTapToZoomEnabled(false);
        comChart.setScaleXEnabled(false);
        comChart.setScaleYEnabled(false);

        comChart.setDrawValueAboveBar(false);
        // The store chart has a single bar group, so only the right value axis is kept and the
        // category axis is hidden.
        comChart.getAxisLeft().setEnabled(false);
        comChart.getAxisRight().setEnabled(true);
        comChart.getAxisRight().setTextColor(getResources().getColor(R.color.grey_600));
        comChart.getXAxis().setEnabled(false);

        comChart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        comChart.getLegend().setTextColor(getResources().getColor(R.color.grey_600));

        //empChart
        empChart.setGridBackgroundColor(getResources().getColor(R.color.grey_100));
        empChart.setBackgroundColor(getResources().getColor(R.color.grey_100));
        empChart.setBorderColor(getResources().getColor(R.color.grey_300));
        empChart.setDescription("");
        empChart.setNoDataText("暂无统计数据");
        empChart.setBorderWidth(1);
        empChart.setDrawBorders(true);
        empChart.setPinchZoom(false);
        empChart.setDoubleTapToZoomEnabled(false);
        empChart.setScaleXEnabled(false);
        empChart.setScaleYEnabled(false);

        empChart.setDrawValueAboveBar(false);
        // The employee chart shows category labels at the bottom because it has one group per
        // employee. The value axes are on both sides.
        empChart.getAxisLeft().setEnabled(true);
        empChart.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_600));
        empChart.getAxisRight().setEnabled(true);
        empChart.getAxisRight().setTextColor(getResources().getColor(R.color.grey_600));
        empChart.getXAxis().setEnabled(true);
        empChart.getXAxis().setTextColor(getResources().getColor(R.color.grey_600));
        empChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        empChart.getXAxis().setDrawGridLines(false);

        empChart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        empChart.getLegend().setTextColor(getResources().getColor(R.color.grey_600));
    }

    /**
     * The title passed to SetLevel has the overview suffix removed from the toolbar text. It uses
     * request code 0, the same as ArrangeDetail, so onActivityResult treats both the same way.
     */
    private void setLevel(){
        Intent intent = new Intent(Arrange.this, SetLevel.class);
        intent.putExtra("DATA", (Serializable) empData);
        intent.putExtra("TYPE", CURRENTVIEWTYPE);
        intent.putExtra("TITLE", text_title.getText().toString().replace("总览", ""));
        intent.putExtra("MONTH", selectedmonth);
        intent.putExtra("PERMISSION", permission);
        startActivityForResult(intent, 0);
    }

    private void countDownTimer(final JsonArray arrangeArray, final JsonArray comArray, final JsonArray empArray, final JsonArray classArray){
        // One 300 ms interval with no tick work. It only delays applying the parsed data until
        // onFinish.
        mCountDownTimer = new CountDownTimer(300, 300) {
            @Override
            public void onTick(long millisUntilFinished) { }
            @Override
            public void onFinish() {
                //calendar
                makeArrangedDays(arrangeArray);
                //comChart
                makeComChartData(comArray);
                //empChart
                makeEmpChartData(empArray);
                //empData
                makeEmpData(empArray);
                //classData
                makeClassData(classArray);
                //resize empChart
                empChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, D.dp2px(Arrange.this, 72.0F) * empArray.size()));
            }
        }.start();
    }

    private void getArrangeData(final String curmonth){
        // A fresh params object and client are built on every call, including retries and month
        // changes.
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("deptcode", deptcode);
        params.put("morth", curmonth);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The content stays hidden until a response with Ret_flag "1" arrives. On failure
                // both views are hidden and only the dialog remains.
                mScrollView.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The response can arrive after the user has left. Skipping it avoids touching
                // views of a finishing activity.
                if (isFinishing())
                    return;
                // The day intro is attempted on every successful HTTP response, before Ret_flag is
                // checked.
                introInit();
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    mScrollView.setVisibility(View.VISIBLE);
                    indicator.setVisibility(View.GONE);

                    JsonParser parser = new JsonParser();
                    JsonObject totalJson = (JsonObject)parser.parse(content);
                    // The four arrays feed the calendar days, the store totals, the employee rows
                    // and the class names, in that order.
                    final JsonArray arrangeArray = totalJson.getAsJsonArray("UserInfo_msg");
                    final JsonArray comArray = totalJson.getAsJsonArray("UserStat_msg");
                    final JsonArray empArray = totalJson.getAsJsonArray("Usertemp1_msg");
                    final JsonArray classArray = totalJson.getAsJsonArray("Usertemp3_msg");

                    countDownTimer(arrangeArray, comArray, empArray, classArray);
                } else {
                    // A server-side failure flag is routed to the same dialog path as a network
                    // failure.
                    onFailure(new Throwable("error"));
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mScrollView.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                AlertDialog.Builder alert = new AlertDialog.Builder(Arrange.this);
                alert.setCancelable(false);
                alert.setMessage("数据获取异常，请联系维护人员。");
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reuses the month captured when this request was made, not the
                        // current selectedmonth.
                        getArrangeData(curmonth);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The dialog is not cancelable, so the user must choose between retry and closing
                // the screen. It is skipped if the activity is already finishing.
                if(!isFinishing())
                    alert.show();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 20000 ms timeout. A timeout reaches onFailure and shows the retry dialog.
        client.setTimeout(20000);
        client.post(this, API.ARRANGE_CLASSTABLE, params, handler);
    }

    private void makeArrangedDays(JsonArray array){
        ArrayList<CalendarDay> arrangedDays = new ArrayList<>();
        for (int i=0; i<array.size(); i++){
            JsonObject jsonObj = array.get(i).getAsJsonObject();
            String arrangeFlag = jsonObj.get("pb").getAsString();
            String arrangeDate = jsonObj.get("days").getAsString();
            // Only entries whose pb flag equals this literal become dots. Their days field is
            // parsed as yyyyMMdd.
            if (arrangeFlag.equals("已排")){
                arrangedDays.add(CalendarDay.from(D.stringToDate(arrangeDate, "yyyyMMdd")));
            }
        }
        updateArrangeCalendar(arrangedDays);
    }

    private void makeComChartData(JsonArray array){
        // Only the first element is read, so the store totals are expected at index 0.
        JsonObject jsonObj = array.get(0).getAsJsonObject();
        float comTarget = jsonObj.get("Zzb").getAsFloat();
        float comFinish = jsonObj.get("Zyj").getAsFloat();
        // The server's classlock value becomes the permission flag sent to both child screens.
        permission = jsonObj.get("classlock").getAsInt() == 1;
        empData = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        // The target is stored as a string here, while employee levels in makeEmpData are stored
        // as doubles.
        map.put("level", comTarget + "");
        empData.add(0, map);

        ArrayList<String> xVals = new ArrayList<>();
        xVals.add("店铺");

        //target
        ArrayList<BarEntry> targetEntries = new ArrayList<>();
        targetEntries.add(new BarEntry(comTarget, 0));
        BarDataSet targetSets = new BarDataSet(targetEntries, "指标");
        targetSets.setHighlightEnabled(false);
        targetSets.setColor(getResources().getColor(R.color.target));
        targetSets.setValueTextColor(getResources().getColor(R.color.white));
        targetSets.setValueTextSize(8f);

        //finish
        ArrayList<BarEntry> finishEntries = new ArrayList<>();
        finishEntries.add(new BarEntry(comFinish, 0));
        BarDataSet finishSets = new BarDataSet(finishEntries, "业绩");
        finishSets.setHighlightEnabled(false);
        finishSets.setColor(getResources().getColor(R.color.finish));
        finishSets.setValueTextColor(getResources().getColor(R.color.white));
        finishSets.setValueTextSize(8f);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        // Performance is added before target, so the two bars in the group are drawn in that
        // order.
        dataSets.add(finishSets);
        dataSets.add(targetSets);

        BarData data = new BarData(xVals, dataSets);
        comChart.setData(data);
        comChart.invalidate();
        comChart.animateY(500);
    }

    private void makeEmpChartData(JsonArray array){
        //check empty data
        if(array.get(0).getAsJsonObject().get("Name").getAsString().equals("")){
            comChart.clear();
            empChart.clear();
        }else {
            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> targetEntries = new ArrayList<>();
            ArrayList<BarEntry> finishEntries = new ArrayList<>();
            for(int i=0; i<array.size(); i++) {
                JsonObject jsonObj = array.get(i).getAsJsonObject();
                String empName = jsonObj.get("Name").getAsString();
                // An empty Goal is charted as 0. The same row is left out of empData by
                // makeEmpData.
                float empTarget = jsonObj.get("Goal").getAsString().equals("") ? 0 : jsonObj.get("Goal").getAsFloat();
                float empFinish = jsonObj.get("TotalMoney").getAsFloat();

                // Names are inserted at the front while x indices count down, so labels and bars
                // stay aligned. For three rows A, B, C the labels become [C, B, A] and A's bars
                // use index 2.
                xVals.add(0, empName);
                targetEntries.add(new BarEntry(empTarget, array.size() - 1 - i));
                finishEntries.add(new BarEntry(empFinish, array.size() - 1 - i));
            }

            BarDataSet targetSets = new BarDataSet(targetEntries, "指标");
            targetSets.setHighlightEnabled(false);
            targetSets.setColor(getResources().getColor(R.color.target2));
            targetSets.setValueTextColor(getResources().getColor(R.color.white));
            targetSets.setValueTextSize(8f);

            BarDataSet finishSets = new BarDataSet(finishEntries, "业绩");
            finishSets.setHighlightEnabled(false);
            finishSets.setColor(getResources().getColor(R.color.finish2));
            finishSets.setValueTextColor(getResources().getColor(R.color.white));
            finishSets.setValueTextSize(8f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(finishSets);
            dataSets.add(targetSets);

            BarData data = new BarData(xVals, dataSets);
            empChart.setData(data);
            empChart.invalidate();
            empChart.animateY(500);
        }
    }

    private void makeEmpData(JsonArray array){
        for (int i=0; i<array.size(); i++) {
            JsonObject jsonObj = array.get(i).getAsJsonObject();
            // Rows with an empty Goal are skipped, so employees without a target never reach
            // SetLevel.
            if (!jsonObj.get("Goal").getAsString().equals("")) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", jsonObj.get("Name").getAsString());
                map.put("level", jsonObj.get("Goal").getAsDouble());
                map.put("id", jsonObj.get("OperaterID").getAsString());
                map.put("bl", jsonObj.get("bl").getAsString());
                map.put("stat", jsonObj.get("stat").getAsString());
                empData.add(map);
            }
        }
    }

    private void makeClassData(JsonArray array){
        classData = new ArrayList<>();
        for (int i=0; i<array.size(); i++){
            JsonObject jsonObj = array.get(i).getAsJsonObject();
            // Empty class names are dropped, so classData can be empty but never holds blank
            // entries.
            if (!jsonObj.get("ClassName").getAsString().equals("")){
                classData.add(jsonObj.get("ClassName").getAsString());
            }
        }
    }

    private void updateArrangeCalendar(ArrayList<CalendarDay> days) {
        EventDecorator decorator = new EventDecorator(
                getResources().getColor(R.color.arrangedDot),
                days);
        // Old decorators are removed first, so dots from a previously shown month do not remain.
        calendarView.removeDecorators();
        calendarView.addDecorator(decorator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens use request code 0, so any RESULT_OK return marks the day intro as
        // done, reloads the current month and starts the menu intro chain.
        if(resultCode == RESULT_OK){
            S.put(this, "ARRANGE_DETAIL", "1");
            getArrangeData(selectedmonth);
            if(intro != null)
                intro.dismiss();
            intro2Init();
        }
    }

    private void intro2Init(){
        try {
            // The menu intro's click marks its key and then shows the month-grid intro, which
            // marks its own key when clicked. Any exception along the way, including a null intro,
            // ends the chain silently.
            intro = I.makeIntro(this, image_menu, R.string.intro_arrange_setlevel, "ARRANGE_SETLEVEL", false, false);
            intro.setListener(new MaterialIntroListener() {
                @Override
                public void onUserClicked(String materialIntroViewId) {
                    S.put(Arrange.this, "ARRANGE_SETLEVEL", "1");
                    intro = I.makeIntro(Arrange.this, calendarView.getChildAt(1), R.string.intro_arrange_changemonth, "ARRANGE_CHANGEMONTH", false, false);
                    intro.setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            S.put(Arrange.this, "ARRANGE_CHANGEMONTH", "1");
                        }
                    });
                    intro.show();
                }
            });
            intro.show();
        }catch (Exception e){}
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // Every tap opens the detail screen, even before classData is loaded, in which case a null
        // list is passed.
        Intent intent = new Intent(this, ArrangeDetail.class);
        intent.putExtra("CLASSDATA", (Serializable) classData);
        intent.putExtra("DATEDATA", date);
        intent.putExtra("MONTH", selectedmonth);
        intent.putExtra("PERMISSION", permission);
        startActivityForResult(intent, 0);
    }

    /**
     * Adds a dot under each day contained in the given collection, drawn in the colour passed in.
     */
    private class EventDecorator implements DayViewDecorator {
        private final int color;
        private final HashSet<CalendarDay> dates;

        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            // Copied into a HashSet so shouldDecorate, which the calendar calls per visible day,
            // is a hash lookup.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The DotSpan radius is 10.
            view.addSpan(new DotSpan(10, color));
        }
    }
}
