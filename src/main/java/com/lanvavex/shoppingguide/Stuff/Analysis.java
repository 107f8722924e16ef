/*
 * Shows one employee's sales results for a month: a line chart of daily target against daily
 * sales, the month totals, and the figures for one chosen day. onCreate takes the employee and
 * month from the intent when ARG is 1, otherwise from stored company info and the current month,
 * then getAnalysisData posts the request. A successful reply for the month still in curmonth feeds
 * makeChartData and makeTextData; a failure or any other flag offers a retry or closes the screen.
 * The calendar button and chart taps change the month or the day shown, and selectedData holds the
 * per-day values by chart x index.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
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
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 员工个人业绩统计
 */
public class Analysis extends AppCompatActivity implements OnChartValueSelectedListener {

    //view
    private ImageView image_goback, image_changeview;//标题返回和日历选择
    private TextView text_title, hint_charttitle;//标题，图表标题
    private TextView text_monthTarget, text_monthFinish, text_monthPercent;//月指标，月业绩，月完成
    private TextView text_dayTarget, text_dayFinish, text_dayPercent;//日指标，日业绩，日完成
    private LineChart lineChart;
    /**
     * Built and shown by introInit; its listener stores "1" under ANALYSIS once the intro is
     * clicked.
     */
    private MaterialIntroView.Builder intro;

    //传递参数
    private String clientcode, clientoperaterid, deptcode, curmonth;

    //网络交互的property
    private AsyncHttpClient client;
    /**
     * Rebuilt on every request so each call carries its own month.
     */
    private RequestParams params;
    /**
     * Each handler captures the month and day of its own request, which the stale-reply check and
     * the retry rely on.
     */
    private AsyncHttpResponseHandler handler;
    private DatePickerDialog dialog;//日历选择器

    //图表显示的property
    private List<Map<String, Object>> selectedData;//存放选择的数据


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_analysis);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_changeview = (ImageView) findViewById(R.id.action_pos1);
        lineChart = (LineChart) findViewById(R.id.chart);
        hint_charttitle = (TextView) findViewById(R.id.hint_charttitle);
        text_monthTarget = (TextView) findViewById(R.id.text_monthTarget);
        text_monthFinish = (TextView) findViewById(R.id.text_monthFinish);
        text_monthPercent = (TextView) findViewById(R.id.text_monthPercent);
        text_dayTarget = (TextView) findViewById(R.id.text_dayTarget);
        text_dayFinish = (TextView) findViewById(R.id.text_dayFinish);
        text_dayPercent = (TextView) findViewById(R.id.text_dayPercent);

        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");

        // ARG 1 means the caller supplies the operator id, month and title; otherwise the stored
        // operator id and today's month formatted as yyyyMM are used.
        if (getIntent().getIntExtra("ARG", 0) == 1) {
            clientoperaterid = getIntent().getStringExtra("ID");
            curmonth = getIntent().getStringExtra("MONTH");
        } else {
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
            curmonth = new SimpleDateFormat("yyyyMM").format(new Date());
        }

        toolbarInit();
        chartInit();

        // Today's day number is used as the day to highlight even for a month passed in the
        // intent; makeChartData clears the day texts when no entry exists for it.
        getAnalysisData(curmonth, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        introInit();
    }

    private void introInit() {
        // Any exception while building or showing the intro is swallowed so the screen still
        // opens.
        try {
            intro = I.makeIntro(this, image_changeview, R.string.intro_analysis, "ANALYSIS", false, false);
            intro.setListener(new MaterialIntroListener() {
                @Override
                public void onUserClicked(String materialIntroViewId) {
                    S.put(Analysis.this, "ANALYSIS", "1");
                }
            });
            intro.show();
        } catch (Exception ignored) {

        }
    }

    private void toolbarInit() {
        if (getIntent().getIntExtra("ARG", 0) == 1) {
            text_title.setText(getIntent().getStringExtra("TITLE"));
        } else {
            text_title.setText("业绩分析");
        }
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_changeview.setVisibility(View.VISIBLE);
        image_changeview.setImageResource(R.drawable.calendar);
        image_changeview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year, month, day;
                // curmonth is yyyyMM: the first four characters are the year and the rest the
                // month, minus 1 because DatePickerDialog months start at 0.
                year = Integer.parseInt(curmonth.substring(0, 4));
                month = Integer.parseInt(curmonth.substring(4)) - 1;
                // A highlighted chart point wins; its x index is zero-based, so index 4 opens the
                // picker on day 5.
                if (lineChart.getHighlighted() != null) {
                    day = lineChart.getHighlighted()[0].getXIndex() + 1;
                } else if (month == Calendar.getInstance().get(Calendar.MONTH)) {
                    //如果选择的月份是本月，则显示当天的数据
                    day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                } else {
                    //否则显示当月1号的数据
                    day = 1;
                }
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
                        String newyear, newmonth;
                        newyear = year1 + "";
                        // monthOfYear is zero-based: values 0 to 8 are months 1 to 9 and get a
                        // leading zero, so 2 becomes "03" and curmonth stays six characters.
                        if (monthOfYear < 9) {
                            newmonth = "0" + (monthOfYear + 1);
                        } else {
                            newmonth = (monthOfYear + 1) + "";
                        }
                        // curmonth changes before the request, so a reply still arriving for the
                        // previous month is discarded in onSuccess.
                        curmonth = newyear + newmonth;
                        getAnalysisData(curmonth, dayOfMonth);
                    }
                };
                dialog = new DatePickerDialog(Analysis.this, listener, year, month, day);
                dialog.show();
            }
        });
    }

    /**
     * The chart starts hidden; the success path of getAnalysisData shows it and hides the
     * indicator view.
     */
    private void chartInit() {
        //init Chart View
        lineChart.setVisibility(View.GONE);
        lineChart.setLogEnabled(false);
        lineChart.setBackgroundColor(getResources().getColor(R.color.defbackground));
        lineChart.setDescription("");//右下角的描述
        lineChart.setNoDataText("暂无统计数据");//无数据时显示文字
        lineChart.setBorderWidth(1);//边框线宽
        lineChart.setDrawBorders(true);
        lineChart.getAxisRight().setEnabled(false);
        //缩放无效化
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setOnChartValueSelectedListener(this);
        //init XAxis View
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//设置横向轴出现在底部
        xAxis.setTextSize(8);//设置文字大小
        xAxis.setDrawAxisLine(true);//绘制横向轴线
        xAxis.setDrawGridLines(false);//不绘制网格线
        //init YAxis View
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setStartAtZero(true);//设置从0开始
        yAxis.setTextSize(8);//设置文字大小
        yAxis.setDrawAxisLine(true);//绘制竖向轴线
        yAxis.setDrawGridLines(false);//不绘制网格线
    }

    private void getAnalysisData(final String month, final int day) {
        //init the request param
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("deptcode", deptcode);
        // The server key is spelled morth; the value is the yyyyMM month.
        params.put("morth", month);

        //init the response handler
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A reply for a month that is no longer curmonth is dropped, so an earlier slow
                // request cannot overwrite the month picked later.
                if (!month.equals(curmonth)) {
                    return;
                }
                // Any other flag value offers the same retry dialog as a network failure.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    findViewById(R.id.indicator).setVisibility(View.GONE);
                    lineChart.setVisibility(View.VISIBLE);
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // UserInfo_msg holds one object per day for the chart; UnUseClient_msg holds
                    // the month summary read by makeTextData.
                    JsonArray dayArray = object.getAsJsonArray("UserInfo_msg");
                    JsonArray monthArray = object.getAsJsonArray("UnUseClient_msg");
                    makeChartData(dayArray, day);
                    makeTextData(monthArray);
                } else {
                    onFailure(new Throwable());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                //重试
                final AlertDialog.Builder alert = new AlertDialog.Builder(Analysis.this);
                alert.setCancelable(false);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries with the same month and day this handler was built for.
                        getAnalysisData(month, day);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The dialog is not shown over an activity that is already finishing.
                if (!Analysis.this.isFinishing()) {
                    alert.show();
                }
            }
        };

        //http request
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Each request uses a new client with a 20000 ms timeout.
        client.setTimeout(20000);
        client.post(API.GET_OPERATER_RESULTS, params, handler);
    }

    private void makeChartData(JsonArray array, int daytoHighLight) {
        //数据集
        ArrayList<Entry> valsTarget = new ArrayList<>();//指标数据点
        ArrayList<Entry> valsFinish = new ArrayList<>();//完成数据点
        selectedData = new ArrayList<>();

        //add data
        for (int i = 0; i < array.size(); i++) {
            // Day object i becomes entry i in both sets and element i of selectedData, so a chart
            // x index can be passed straight to updateDayValue.
            JsonObject object = array.get(i).getAsJsonObject();
            float target = object.get("Goal").getAsFloat();
            float finish = object.get("TotalMoney").getAsFloat();
            String date = object.get("days").getAsString();
            valsTarget.add(new Entry(target, i));
            valsFinish.add(new Entry(finish, i));

            Map<String, Object> map = new HashMap<>();
            // Keeps the text of days from index 6 on as the day label printed by updateDayValue.
            map.put("day", date.substring(6));
            map.put("target", target);
            map.put("finish", finish);
            selectedData.add(map);
        }
        //formate target data
        LineDataSet setTarget = new LineDataSet(valsTarget, "指标");
        setTarget.setAxisDependency(YAxis.AxisDependency.LEFT);
        setTarget.setColor(getResources().getColor(R.color.colorPrimary));
        setTarget.setCircleColor(getResources().getColor(R.color.colorPrimary));
        setTarget.setCircleRadius(2);
        setTarget.setLineWidth(1);
        setTarget.setDrawValues(true);
        setTarget.setHighlightEnabled(true);
        setTarget.setHighLightColor(getResources().getColor(R.color.highlighter));
        setTarget.setHighlightLineWidth(2);
        setTarget.setDrawHorizontalHighlightIndicator(false);
        //formate finish data
        LineDataSet setFinish = new LineDataSet(valsFinish, "业绩");
        setFinish.setAxisDependency(YAxis.AxisDependency.LEFT);
        setFinish.setColor(getResources().getColor(R.color.colorAccent));
        setFinish.setCircleColor(getResources().getColor(R.color.colorAccent));
        setFinish.setCircleRadius(2);
        setFinish.setLineWidth(1);
        setFinish.setDrawValues(true);
        setFinish.setHighlightEnabled(true);
        setFinish.setHighLightColor(getResources().getColor(R.color.highlighter));
        setFinish.setHighlightLineWidth(2);
        setFinish.setDrawHorizontalHighlightIndicator(false);
        // Only the sales line is filled; alpha 75 of 255 keeps the target line visible through the
        // fill.
        setFinish.setDrawFilled(true);
        setFinish.setFillColor(getResources().getColor(R.color.colorAccent));
        setFinish.setFillAlpha(75);
        //put two data sets into a data set list
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        sets.add(setTarget);
        sets.add(setFinish);
        //make X axis data
        ArrayList<String> xVals = new ArrayList<>();
        // Labels follow position: index 0 is labelled 1日 and index n-1 is n日, regardless of the
        // days field.
        for (int i = 1; i < array.size() + 1; i++) {
            xVals.add(i + "日");
        }
        //make line data as the axis infomation and data sets
        LineData data = new LineData(xVals, sets);

        lineChart.setData(data);
        lineChart.invalidate();
        lineChart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        lineChart.animateX(500);

        //add highlight because of date selected or now date
        if (daytoHighLight >= 1 && daytoHighLight <= selectedData.size()) {
            // daytoHighLight is one-based: day 5 highlights x index 4 in data set 0, the target
            // set, and fills the day texts; 0, or 31 with only 30 entries, clears them instead.
            lineChart.highlightValue(daytoHighLight - 1, 0);
            updateDayValue(daytoHighLight - 1);
        } else {
            onNothingSelected();
        }
    }

    private void makeTextData(JsonArray array) {
        // Only the first element of the summary array is read.
        JsonObject object = array.get(0).getAsJsonObject();
        float monthTarget = object.get("Goal").getAsFloat();
        float monthFinish = object.get("SaleMoney").getAsFloat();
        String monthPercent = object.get("wcl").getAsString();
        // Uses curmonth, which equals the request month because onSuccess checked it; the yyyyMM
        // value is reformatted as year年month月 with no leading zero on the month.
        hint_charttitle.setText(new SimpleDateFormat("yyyy年M月").format(D.stringToDate(curmonth, "yyyyMM")) + "业绩统计");
        text_monthTarget.setText("本月指标：" + monthTarget);
        text_monthFinish.setText("本月业绩：" + monthFinish);
        text_monthPercent.setText("本月完成：" + monthPercent);
    }

    private void updateDayValue(int position) {
        // The values were boxed as Float in makeChartData, so these casts unbox them.
        String day = (String) selectedData.get(position).get("day");
        float dayTarget = (float) selectedData.get(position).get("target");
        float dayFinish = (float) selectedData.get(position).get("finish");

        text_dayTarget.setText(day + "日指标：" + dayTarget);
        text_dayFinish.setText(day + "日业绩：" + dayFinish);
        if (dayTarget != 0 && dayFinish != 0) {
            // The ratio times 10000, rounded, then divided by 100 gives a percentage with at most
            // two decimals: sales 123 against target 400 gives 3075, then 30.75%.
            text_dayPercent.setText(day + "日完成：" + ((double) Math.round(((float) dayFinish / dayTarget) * 10000) / 100 + "%"));
        } else if (dayTarget != 0 && dayFinish == 0) {
            text_dayPercent.setText(day + "日完成：0.00%");
        } else if (dayTarget == 0 && dayFinish != 0) {
            // A zero target with nonzero sales shows ∞ instead of dividing; when both are zero the
            // text is 0.00%.
            text_dayPercent.setText(day + "日完成：∞");
        } else if (dayTarget == 0 && dayFinish == 0) {
            text_dayPercent.setText(day + "日完成：0.00%");
        }
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // Both data sets share x indices, so a tap on either line shows the same day.
        updateDayValue(e.getXIndex());
    }

    /**
     * Also called by makeChartData when the day to highlight has no entry.
     */
    @Override
    public void onNothingSelected() {
        text_dayTarget.setText("");
        text_dayFinish.setText("");
        text_dayPercent.setText("");
    }
}
