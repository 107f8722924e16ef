/*
 * Shows sales figures for a date range inside the AreaDetail activity, which owns the shared mode,
 * dates, type and code. The figures are a line chart of target against actual, a payment-type pie
 * chart and, for departments, a ranking list, and the range is picked in one of five date modes.
 * onCreateView seeds one Calendar range per mode from the parent's state, wires the mode tabs and
 * charts, then calls dataInit. dataInit posts the range with a type number equal to the mode index
 * plus one and caches the parsed reply in that mode's JsonObject. It draws the reply through
 * loadBasicData only when the reply's type still matches the parent's current mode. toggleDateMode
 * redraws from a cached reply when one exists, and onResume clears all five caches so later mode
 * switches fetch again.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Must be hosted by AreaDetail: onCreateView casts getActivity() to it and reads and writes its
 * MODE_CURRENT, DATE_BEGIN, DATE_END, TYPE_WHICH, CODE and DATA fields.
 */
public class AreaDetail_Achieve extends Fragment {

    /**
     * Mode indices 0 to 4 match the order of the tab views in setDateMode and the values stored in
     * parent.MODE_CURRENT. Requests send the index plus one as "type", so day is 1 and custom is
     * 5.
     */
    private static final int MODE_DAY = 0;
    private static final int MODE_WEEK = 1;
    private static final int MODE_MONTH = 2;
    private static final int MODE_YEAR = 3;
    private static final int MODE_CUSTOMIZE = 4;

    /**
     * Compared with parent.TYPE_WHICH. TYPE_DEPT picks the department endpoint and shows the
     * header, ranking list and pie, while TYPE_GUIDE hides the pie and is the type passed when a
     * ranking row opens a new AreaDetail.
     */
    private static final int TYPE_DEPT = 5;
    private static final int TYPE_GUIDE = 6;

    private AreaDetail parent;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    /**
     * Rebuilt on every dataInit call, and an earlier request still in flight is not cancelled.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private AVLoadingIndicatorView indicator;
    private LinearLayout root;
    private LinearLayout error;

    private TextView mode_day;
    private TextView mode_week;
    private TextView mode_month;
    private TextView mode_year;
    private TextView mode_customize;

    private TextView date;
    private TextView total;
    private TextView amountText;
    private TextView completeText;
    private TextView discountText;
    private TextView percapitaText;
    private TextView relatedText;
    private TextView operText;
    private TextView vipratioText;
    private TextView yoyroseText;
    private LineChart lineChart;
    private PieChart pieChart;
    private LinearLayout header;
    private LinearLayout range;
    private BetterRecyclerView rangeList;
    private RankAdapter rangeAdapter = new RankAdapter();

    /**
     * One remembered range per mode, so switching back to a mode restores its last range. These
     * are object references shared with parent.DATE_BEGIN and DATE_END, not copies, and day mode
     * uses date_day as both begin and end.
     */
    private Calendar date_day;
    private Calendar date_week_begin;
    private Calendar date_week_end;
    private Calendar date_month_begin;
    private Calendar date_month_end;
    private Calendar date_year_begin;
    private Calendar date_year_end;
    private Calendar date_customize_begin;
    private Calendar date_customize_end;

    /**
     * Last successful reply per mode; null means the next switch to that mode must fetch.
     * customizeJson also marks that a custom range has been chosen, which is why onCreateView may
     * seed it with an empty object.
     */
    private JsonObject dayJson;
    private JsonObject weekJson;
    private JsonObject monthJson;
    private JsonObject yearJson;
    private JsonObject customizeJson;
    /**
     * JSON text of the "pay_msg" array from the latest department reply. It stays null until one
     * arrives, and until then taps on the total are ignored.
     */
    private String mPay_msg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the hosting activity is not an AreaDetail.
        parent = (AreaDetail) getActivity();

        //配置布局
        View view = inflater.inflate(R.layout.fragment_areadetail_achieve, container, false);
        indicator = (AVLoadingIndicatorView) view.findViewById(R.id.indicator);
        root = (LinearLayout) view.findViewById(R.id.root);
        error = (LinearLayout) view.findViewById(R.id.error);
        // The error view doubles as a retry button: it refetches the parent's current range with
        // type mode plus one.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataInit(parent.DATE_BEGIN, parent.DATE_END, parent.MODE_CURRENT + 1);
            }
        });

        mode_day = (TextView) view.findViewById(R.id.mode_day);
        mode_week = (TextView) view.findViewById(R.id.mode_week);
        mode_month = (TextView) view.findViewById(R.id.mode_month);
        mode_year = (TextView) view.findViewById(R.id.mode_year);
        mode_customize = (TextView) view.findViewById(R.id.mode_customize);

        // Read once per view creation and then sent unchanged with every request made by this
        // view.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // When the parent is already in day mode, date_day is the parent's own Calendar, so the
        // two stay the same object. Otherwise it starts at the current time.
        date_day = parent.MODE_CURRENT == MODE_DAY ? parent.DATE_BEGIN : Calendar.getInstance();

        date_week_begin = parent.MODE_CURRENT == MODE_WEEK ? parent.DATE_BEGIN : Calendar.getInstance();
        date_week_end = parent.MODE_CURRENT == MODE_WEEK ? parent.DATE_END : Calendar.getInstance();
        // For modes other than week, both ends are moved to the bounds D computes for the current
        // week. The time of day stays the current time.
        if (parent.MODE_CURRENT != MODE_WEEK) {
            date_week_begin.setTime(D.getFirstDayOfWeek(Calendar.getInstance().getTime()));
            date_week_end.setTime(D.getLastDayOfWeek(Calendar.getInstance().getTime()));
        }

        date_month_begin = parent.MODE_CURRENT == MODE_MONTH ? parent.DATE_BEGIN : Calendar.getInstance();
        date_month_end = parent.MODE_CURRENT == MODE_MONTH ? parent.DATE_END : Calendar.getInstance();
        // Example: on the 14th of a 31-day month, begin becomes the 1st and end the 31st. For
        // February, getActualMaximum gives 28 or 29 depending on the year.
        if (parent.MODE_CURRENT != MODE_MONTH) {
            date_month_begin.set(Calendar.DATE, date_month_begin.getActualMinimum(Calendar.DATE));
            date_month_end.set(Calendar.DATE, date_month_end.getActualMaximum(Calendar.DATE));
        }

        date_year_begin = parent.MODE_CURRENT == MODE_YEAR ? parent.DATE_BEGIN : Calendar.getInstance();
        date_year_end = parent.MODE_CURRENT == MODE_YEAR ? parent.DATE_END : Calendar.getInstance();
        // DAY_OF_YEAR runs from 1 to 365 or 366, so this spans the whole current year.
        if (parent.MODE_CURRENT != MODE_YEAR) {
            date_year_begin.set(Calendar.DAY_OF_YEAR, date_year_begin.getActualMinimum(Calendar.DAY_OF_YEAR));
            date_year_end.set(Calendar.DAY_OF_YEAR, date_year_end.getActualMaximum(Calendar.DAY_OF_YEAR));
        }

        // Entering in custom mode seeds an empty object so toggleDateMode treats the custom range
        // as already chosen and does not reopen the picker. The "{}" check there still forces a
        // fetch for it.
        if (parent.MODE_CURRENT == MODE_CUSTOMIZE) {
            if (customizeJson == null) {
                customizeJson = new JsonObject();
            }
            date_customize_begin = parent.DATE_BEGIN;
            date_customize_end = parent.DATE_END;
        } else {
            // Default custom range runs from the first day of the current month to now.
            date_customize_begin = Calendar.getInstance();
            date_customize_end = Calendar.getInstance();
            date_customize_begin.set(Calendar.DAY_OF_MONTH, 1);
        }

        date = (TextView) view.findViewById(R.id.date);
        total = (TextView) view.findViewById(R.id.total);
        amountText = (TextView) view.findViewById(R.id.v0);
        completeText = (TextView) view.findViewById(R.id.v1);
        discountText = (TextView) view.findViewById(R.id.v2);
        percapitaText = (TextView) view.findViewById(R.id.v3);
        relatedText = (TextView) view.findViewById(R.id.v4);
        operText = (TextView) view.findViewById(R.id.v5);
        vipratioText = (TextView) view.findViewById(R.id.v6);
        yoyroseText = (TextView) view.findViewById(R.id.v7);
        lineChart = (LineChart) view.findViewById(R.id.lineChart);
        pieChart = (PieChart) view.findViewById(R.id.pieChart);
        header = (LinearLayout) view.findViewById(R.id.header);

        range = (LinearLayout) view.findViewById(R.id.rangelist);
        // The header and ranking list belong only to department views.
        header.setVisibility(parent.TYPE_WHICH == TYPE_DEPT ? View.VISIBLE : View.GONE);
        range.setVisibility(parent.TYPE_WHICH == TYPE_DEPT ? View.VISIBLE : View.GONE);

        rangeList = (BetterRecyclerView) view.findViewById(R.id.rangeList);
        rangeList.setLayoutManager(new LinearLayoutManager(getContext()));
        rangeList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext())
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        rangeList.setAdapter(rangeAdapter);
        rangeList.setHasFixedSize(true);


        // Opens the payment breakdown screen with the cached pay_msg text.
        total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPay_msg != null) {
                    ShopAchieveActivity.startActivity(getActivity(), mPay_msg);
                }

            }
        });
        // Tab listeners and chart styling are set before the first fetch, whose reply arrives
        // asynchronously and draws into the already styled charts.
        tooglebarInit();
        chartInit();

        setDateMode(parent.MODE_CURRENT);

        // Initial fetch of the parent's range; for example, month mode (2) sends type 3.
        dataInit(parent.DATE_BEGIN, parent.DATE_END, parent.MODE_CURRENT + 1);

        return view;
    }

    /**
     * The first onResume follows onCreateView, and the initial fetch's reply lands after it and
     * refills one cache. Every later resume forces refetches on mode switches. It also makes a
     * custom tap reopen the picker, because customizeJson becomes null.
     */
    @Override
    public void onResume() {
        super.onResume();
        customizeJson = null;
        yearJson = null;
        monthJson = null;
        weekJson = null;
        dayJson = null;
    }

    /**
     * Stores a new range in the current mode's pair and refetches it. The literal type in each
     * case equals mode plus one, and an unknown mode is handled as day.
     */
    public void updateDate(Calendar begin, Calendar end) {
        switch (parent.MODE_CURRENT) {
            case MODE_DAY:
                date_day = begin;
                dataInit(begin, end, 1);
                break;
            case MODE_WEEK:
                date_week_begin = begin;
                date_week_end = end;
                dataInit(begin, end, 2);
                break;
            case MODE_MONTH:
                date_month_begin = begin;
                date_month_end = end;
                dataInit(begin, end, 3);
                break;
            case MODE_YEAR:
                date_year_begin = begin;
                date_year_end = end;
                dataInit(begin, end, 4);
                break;
            case MODE_CUSTOMIZE:
                date_customize_begin = begin;
                date_customize_end = end;
                dataInit(begin, end, 5);
                break;
            default:
                date_day = begin;
                dataInit(begin, end, 1);
                break;
        }
    }

    /**
     * Each tab passes its own mode index to toggleDateMode.
     */
    private void tooglebarInit() {
        mode_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDateMode(MODE_DAY);
            }
        });
        mode_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDateMode(MODE_WEEK);
            }
        });
        mode_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDateMode(MODE_MONTH);
            }
        });
        mode_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDateMode(MODE_YEAR);
            }
        });
        mode_customize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDateMode(MODE_CUSTOMIZE);
            }
        });
    }

    /**
     * Zoom, scaling and the right axis are turned off and the left axis starts at zero, so both
     * line series share one fixed scale.
     */
    private void chartInit() {
        lineChart.setDescription("");
        lineChart.setNoDataText("暂无可用数据");
        lineChart.setBorderWidth(1.0f);
        lineChart.setBorderColor(getResources().getColor(R.color.grey_300));
        lineChart.setDrawBorders(true);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.getLegend().setTextColor(getResources().getColor(R.color.grey_600));
        lineChart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(8.0f);
        xAxis.setTextColor(getResources().getColor(R.color.grey_600));
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setStartAtZero(true);
        yAxis.setTextSize(8.0f);
        yAxis.setTextColor(getResources().getColor(R.color.grey_600));
        yAxis.setDrawAxisLine(true);
        yAxis.setDrawGridLines(false);

        pieChart.setDescription("");
        pieChart.setNoDataText("暂无可用数据");
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);
        pieChart.setDrawSliceText(false);
        pieChart.setCenterTextColor(getResources().getColor(R.color.grey_600));
        pieChart.setCenterTextSize(10.0f);
        pieChart.setUsePercentValues(true);
        pieChart.getLegend().setTextColor(getResources().getColor(R.color.grey_600));
        pieChart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
    }

    /**
     * Highlights the tab whose list position equals which, so the list order must match the MODE
     * constants. Any value outside 0 to 4 leaves every tab grey.
     */
    private void setDateMode(int which) {
        ArrayList<TextView> mode_views = new ArrayList<>();
        mode_views.add(mode_day);
        mode_views.add(mode_week);
        mode_views.add(mode_month);
        mode_views.add(mode_year);
        mode_views.add(mode_customize);
        for (int i = 0; i < mode_views.size(); i++) {
            TextView view = mode_views.get(i);
            view.setTextColor(i == which ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.grey_600));
            view.setBackgroundColor(i == which ? getResources().getColor(R.color.white) : getResources().getColor(R.color.grey_300));
        }
    }

    /**
     * The tab highlight changes at once. A first custom tap with no cached reply leaves
     * MODE_CURRENT unchanged, hands the default custom range to the parent and opens its picker.
     * Any other tap sets the mode, points the parent's dates at that mode's range, then either
     * redraws from the cache or fetches.
     */
    public void toggleDateMode(int which) {
        setDateMode(which);

        if (which == MODE_CUSTOMIZE && customizeJson == null) {
            parent.DATE_BEGIN = date_customize_begin;
            parent.DATE_END = date_customize_end;
            parent.alert_customize();
        } else {
            parent.MODE_CURRENT = which;
            switch (parent.MODE_CURRENT) {
                case MODE_DAY:
                    parent.DATE_BEGIN = date_day;
                    parent.DATE_END = date_day;
                    if (dayJson == null) {
                        dataInit(date_day, date_day, 1);
                    } else {
                        loadBasicData(dayJson);
                    }
                    break;
                case MODE_WEEK:
                    parent.DATE_BEGIN = date_week_begin;
                    parent.DATE_END = date_week_end;
                    if (weekJson == null) {
                        dataInit(date_week_begin, date_week_end, 2);
                    } else {
                        loadBasicData(weekJson);
                    }
                    break;
                case MODE_MONTH:
                    parent.DATE_BEGIN = date_month_begin;
                    parent.DATE_END = date_month_end;
                    if (monthJson == null) {
                        dataInit(date_month_begin, date_month_end, 3);
                    } else {
                        loadBasicData(monthJson);
                    }
                    break;
                case MODE_YEAR:
                    parent.DATE_BEGIN = date_year_begin;
                    parent.DATE_END = date_year_end;
                    if (yearJson == null) {
                        dataInit(date_year_begin, date_year_end, 4);
                    } else {
                        loadBasicData(yearJson);
                    }
                    break;
                case MODE_CUSTOMIZE:
                    parent.DATE_BEGIN = date_customize_begin;
                    parent.DATE_END = date_customize_end;
                    // "{}" is the placeholder seeded in onCreateView, so it counts as having no
                    // data.
                    if (customizeJson == null || customizeJson.toString().equals("{}")) {
                        dataInit(date_customize_begin, date_customize_end, 5);
                    } else {
                        loadBasicData(customizeJson);
                    }
                    break;
                default:
                    parent.DATE_BEGIN = date_day;
                    parent.DATE_END = date_day;
                    if (dayJson == null) {
                        dataInit(date_day, date_day, 1);
                    } else {
                        loadBasicData(dayJson);
                    }
                    break;
            }
        }
    }

    /**
     * Shared by getLastSaveData and the response handler, both of which run on the UI thread.
     */
    JsonParser parser = new JsonParser();
    /**
     * Builds the department filter string from three JSON arrays stored under S. If any of the
     * three is empty, the result is "". Otherwise, with saved years A and B, saved trademark T and
     * no saved season, the result is "date1:A,B{|}trade:T{|}season:". Every element needs a
     * boolean "saved" key, and an exception here leaves dataInit before any request is sent.
     */
    private void getLastSaveData() {
        String brand = String.valueOf(S.get(getContext(),"save_brand_data",""));
        String seson = String.valueOf(S.get(getContext(),"save_seson_data",""));
        String years = String.valueOf(S.get(getContext(),"save_years_data",""));

        if (TextUtils.isEmpty(brand) || TextUtils.isEmpty(seson) || TextUtils.isEmpty(years)){
            mLastSaveData = "";
        } else {
            StringBuilder builder = new StringBuilder();
            JsonArray mYears_msg = (JsonArray) parser.parse(String.valueOf(years));
            JsonArray mSeason_msg = (JsonArray) parser.parse(String.valueOf(seson));
            JsonArray mBrank_msg = (JsonArray) parser.parse(String.valueOf(brand));

            // 年份
            builder.append("date1:");
            for (JsonElement json : mYears_msg) {
                if (json.getAsJsonObject().get("saved").getAsBoolean()){
                    builder.append(json.getAsJsonObject().get("date1").getAsString());
                    builder.append(",");
                }
            }
            // This drops the trailing comma, if any element was saved.
            if (builder.charAt(builder.length()-1) == ',') {
                builder.deleteCharAt(builder.length()-1);
            }
            // 品牌
            builder.append("{|}trade:");
            for (JsonElement json : mBrank_msg) {
                if (json.getAsJsonObject().get("saved").getAsBoolean()){
                    builder.append(json.getAsJsonObject().get("TrademarkCode").getAsString());
                    builder.append(",");
                }
            }
            if (builder.charAt(builder.length()-1) == ',') {
                builder.deleteCharAt(builder.length()-1);
            }
            // 季节
            builder.append("{|}season:");
            for (JsonElement json : mSeason_msg) {
                if (json.getAsJsonObject().get("saved").getAsBoolean()){
                    builder.append(json.getAsJsonObject().get("Season").getAsString());
                    builder.append(",");
                }
            }
            if (builder.charAt(builder.length()-1) == ',') {
                builder.deleteCharAt(builder.length()-1);
            }
            mLastSaveData = builder.toString();
        }

    }

    /**
     * Rebuilt at the start of every dataInit and sent as "str" only with department requests.
     */
    private String mLastSaveData ="";
    /**
     * type must be mode plus one (1 to 5), because the success handler compares it with
     * parent.MODE_CURRENT + 1 and picks the cache slot from it. Both dates are sent as yyyyMMdd.
     */
    public void dataInit(Calendar beg, Calendar end, int type) {

        getLastSaveData();

        params = D.getCommonParams(getContext());

        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", "" + type);
        params.put("begdate", new SimpleDateFormat("yyyyMMdd").format(beg.getTime()));
        params.put("enddate", new SimpleDateFormat("yyyyMMdd").format(end.getTime()));
        params.put("code", parent.CODE);

        final String requestedUrl = parent.TYPE_WHICH == TYPE_DEPT ? API.GET_DC_HOME_DEPT_FILTER : API.GET_DC_HOME_OPER;
        if (parent.TYPE_WHICH == TYPE_DEPT) {
            params.put("str", mLastSaveData);
        }

        // A fresh handler captures this call's type and URL, so a late reply is filed under the
        // mode it was requested for.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                root.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success. Any other value turns the decoded Ret_msg into a
                // failure and shows the error view.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Any exception while parsing or drawing shows the error view, and onFinish
                    // only removes the indicator.
                    try {
                        if (getResources() != null) {
                            JsonObject object = (JsonObject) parser.parse(content);
                            if (requestedUrl.equals(API.GET_DC_HOME_DEPT_FILTER)){
                                // Only department replies carry pay_msg, and a missing key throws
                                // into the catch below.
                                mPay_msg = object.get("pay_msg").getAsJsonArray().toString();
                            }
                            // The response is cached under the type it was requested for.
                            // It is drawn only when its type still matches parent.MODE_CURRENT.
                            switch (type) {
                                case 1:
                                    dayJson = object;
                                    break;
                                case 2:
                                    weekJson = object;
                                    break;
                                case 3:
                                    monthJson = object;
                                    break;
                                case 4:
                                    yearJson = object;
                                    break;
                                case 5:
                                    customizeJson = object;
                                    break;
                            }
                            // Example: a week fetch (type 2) that returns after the user moved to
                            // month mode is cached in weekJson and not drawn, so the month display
                            // is left alone.
                            if (type == parent.MODE_CURRENT + 1) {
                                loadBasicData(object);
                                root.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        onFailure(e);
                    }
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            // Leaves root hidden as onStart set it, so the error view is the only thing shown and
            // a tap on it retries.
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                error.setVisibility(View.VISIBLE);
                if (isAdded()) {
                }
            }
        };

        // A new client is created per request.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(100000);
        client.post(requestedUrl, params, handler);
    }

    /**
     * Formats the heading for the current mode and fills the nine figures from the first element
     * of "dchome_msg". A missing key throws: from the handler this ends in the error view, while
     * from toggleDateMode's cached path it goes to that method's caller.
     */
    private void loadBasicData(JsonObject data) {
        final String dateText;
        switch (parent.MODE_CURRENT) {
            case MODE_DAY:
                dateText = new SimpleDateFormat("yyyy年MM月dd日").format(date_day.getTime());
                break;
            case MODE_WEEK:
                // Year of the week's first day plus the week number computed by D.getWeekOfYear.
                dateText = date_week_begin.get(Calendar.YEAR)
                        + "年第" + D.getWeekOfYear(date_week_begin.getTime()) + "周";
                break;
            case MODE_MONTH:
                dateText = new SimpleDateFormat("yyyy年MM月").format(date_month_begin.getTime());
                break;
            case MODE_YEAR:
                dateText = date_year_begin.get(Calendar.YEAR) + "年";
                break;
            case MODE_CUSTOMIZE:
                dateText = "自定义日期";
                break;
            default:
                dateText = new SimpleDateFormat("yyyy年MM月dd日").format(date_day.getTime());
                break;
        }
        JsonObject basic = data.get("dchome_msg").getAsJsonArray().get(0).getAsJsonObject();
        date.setText(dateText);

        //"salemoney", "amount", "complete", "discount", "percapita", "related", "oper", "vipratio", "yoyrose"
        total.setText(basic.get("salemoney").getAsString());
        amountText.setText(basic.get("amount").getAsString());
        completeText.setText(basic.get("complete").getAsString());
        discountText.setText(basic.get("discount").getAsString());
        percapitaText.setText(basic.get("percapita").getAsString());
        relatedText.setText(basic.get("related").getAsString());
        operText.setText(basic.get("oper").getAsString());
        vipratioText.setText(basic.get("vipratio").getAsString());
        yoyroseText.setText(basic.get("yoyrose").getAsString());

        // The second pie setting overrides the first, so the pie shows for every type except
        // TYPE_GUIDE, even in custom mode, while the line chart hides only in custom mode.
        lineChart.setVisibility(parent.MODE_CURRENT == MODE_CUSTOMIZE ? View.GONE : View.VISIBLE);
        pieChart.setVisibility(parent.MODE_CURRENT == MODE_CUSTOMIZE ? View.GONE : View.VISIBLE);
        pieChart.setVisibility(parent.TYPE_WHICH != TYPE_GUIDE ? View.VISIBLE : View.GONE);

        // Non-department views pass a null pie array. If the pie is still visible, its toString
        // call throws inside loadChartData and the pie is skipped. Chart and ranking errors are
        // swallowed so the text figures stay on screen.
        try {
            if (parent.TYPE_WHICH == TYPE_DEPT) {
                loadChartData(data.get("dctrend_msg").getAsJsonArray(), data.get("income_msg").getAsJsonArray());
            } else {
                loadChartData(data.get("dctrend_msg").getAsJsonArray(), null);
            }
        } catch (Exception e) {
        }
        if (parent.TYPE_WHICH == TYPE_DEPT) {
            try {
                loadRangeData(data.get("dcran_msg").getAsJsonArray());
            } catch (Exception e) {
            }
        }
        // Also needed on the cached path from toggleDateMode, where no onStart ran but an earlier
        // failure may have left the error view showing.
        error.setVisibility(View.GONE);
        root.setVisibility(View.VISIBLE);

    }

    /**
     * Each element of the trend array supplies "Goal", "salemoney" and "day" at x index i. With
     * three elements, both series get entries at x 0, 1 and 2 that share the three day labels.
     * Each chart is drawn only if visible, and an exception in one chart's block skips just that
     * chart.
     */
    private void loadChartData(JsonArray lineJson, JsonArray pieJson) {
        try {
            if (lineChart.getVisibility() == View.VISIBLE) {
                ArrayList<Entry> valsTarget = new ArrayList<>();
                ArrayList<Entry> valsFinish = new ArrayList<>();
                ArrayList<String> xVals = new ArrayList<>();
                for (int i = 0; i < lineJson.size(); i++) {
                    JsonObject temp = lineJson.get(i).getAsJsonObject();
                    float target = temp.get("Goal").getAsFloat();
                    float finish = temp.get("salemoney").getAsFloat();

                    valsTarget.add(new Entry(target, i));
                    valsFinish.add(new Entry(finish, i));
                    xVals.add(temp.get("day").getAsString());
                }
                LineDataSet setTarget = new LineDataSet(valsTarget, "指标");
                setTarget.setAxisDependency(YAxis.AxisDependency.LEFT);
                setTarget.setColor(getResources().getColor(R.color.blue_600));
                setTarget.setCircleColor(getResources().getColor(R.color.blue_600));
                setTarget.setCircleRadius(2.0f);
                setTarget.setLineWidth(1.0f);
                setTarget.setDrawValues(true);
                setTarget.setValueTextSize(8.0f);
                setTarget.setValueTextColor(getResources().getColor(R.color.blue_600));
                setTarget.setHighLightColor(getResources().getColor(R.color.green_300));
                setTarget.setHighlightLineWidth(1.0f);

                LineDataSet setFinish = new LineDataSet(valsFinish, "业绩");
                setFinish.setAxisDependency(YAxis.AxisDependency.LEFT);
                setFinish.setColor(getResources().getColor(R.color.colorAccent));
                setFinish.setCircleColor(getResources().getColor(R.color.colorAccent));
                setFinish.setCircleRadius(2.0f);
                setFinish.setLineWidth(1.0f);
                setFinish.setDrawValues(true);
                setFinish.setValueTextSize(8.0f);
                setFinish.setValueTextColor(getResources().getColor(R.color.colorAccent));
                setFinish.setHighLightColor(getResources().getColor(R.color.green_300));
                setFinish.setHighlightLineWidth(1.0f);
                setFinish.setDrawFilled(true);
                setFinish.setFillColor(getResources().getColor(R.color.colorAccent));
                setFinish.setFillAlpha(75);

                ArrayList<ILineDataSet> sets = new ArrayList<>();
                sets.add(setTarget);
                sets.add(setFinish);
                LineData lineData = new LineData(xVals, sets);
                lineChart.setData(lineData);
                lineChart.invalidate();
                lineChart.animateX(500);
            }
        } catch (Exception e) {
        }
        try {
            if (pieChart.getVisibility() == View.VISIBLE) {
                // An array holding one empty object is treated as no payment data and hides the
                // pie.
                if (pieJson.toString().equals("[{}]")) {
                    pieChart.setVisibility(View.GONE);
                } else {
                    pieChart.setVisibility(View.VISIBLE);

                    ArrayList<String> xVals = new ArrayList<>();
                    ArrayList<Entry> yVals = new ArrayList<>();
                    float totalCount = 0f;
                    // Slices use absolute values, but the centre total is the signed sum. For
                    // money 100 and -20, the slices show 83.3% and 16.7% and the centre shows "¥
                    // 80.0". Legend labels take the form "payname | 100.0".
                    for (int i = 0; i < pieJson.size(); i++) {
                        JsonObject temp = pieJson.get(i).getAsJsonObject();
                        float val = temp.get("money").getAsFloat();
                        String name = temp.get("payname").getAsString() + " | " + val;
                        xVals.add(name);
                        totalCount += val;
                        yVals.add(new Entry(Math.abs(val), i));
                    }
                    PieDataSet pieSet = new PieDataSet(yVals, "");

                    // Slice colours come from five library templates joined in a fixed order, so
                    // slice i always gets the same colour.
                    ArrayList<Integer> colors = new ArrayList<>();
                    for (int c : ColorTemplate.PASTEL_COLORS)
                        colors.add(c);
                    for (int c : ColorTemplate.JOYFUL_COLORS)
                        colors.add(c);
                    for (int c : ColorTemplate.LIBERTY_COLORS)
                        colors.add(c);
                    for (int c : ColorTemplate.COLORFUL_COLORS)
                        colors.add(c);
                    for (int c : ColorTemplate.VORDIPLOM_COLORS)
                        colors.add(c);
                    pieSet.setColors(colors);
                    pieSet.setValueTextColor(getResources().getColor(R.color.white));
                    pieSet.setValueFormatter(new PercentFormatter());

                    PieData pieData = new PieData(xVals, pieSet);
                    pieChart.setData(pieData);
                    pieChart.animateX(500);
                    pieChart.setCenterText("总收款\n¥ " + totalCount);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Replaces the ranking rows, only for department views.
     */
    private void loadRangeData(JsonArray data) {
        if (parent.TYPE_WHICH == TYPE_DEPT) {
            rangeAdapter.setData(data);
        }
    }

    /**
     * Opens another AreaDetail for a ranking row, carrying the current mode and the parent's
     * Calendar objects as serializable extras. If the row lacks "dept", the parent's dept is added
     * to the row object itself, so the adapter's data keeps the added key.
     */
    private void goAreaDetail(JsonObject data, int type) {
        if (data != null) {
            Intent intent = new Intent(getContext(), AreaDetail.class);
            intent.putExtra("DATE_MODE", parent.MODE_CURRENT);
            intent.putExtra("DATE_BEGIN", parent.DATE_BEGIN);
            intent.putExtra("DATE_END", parent.DATE_END);
            intent.putExtra("TYPE", type);
            if (data.get("dept") == null) {
                data.addProperty("dept", parent.DATA.get("dept").getAsString());
            }
            intent.putExtra("DATA", String.valueOf(data));
            startActivity(intent);
        }
    }

    /**
     * Holds the rank, name, sales and discount views of one ranking row, plus its root, which
     * takes the click.
     */
    private class RankViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private TextView range;
        private TextView name;
        private TextView achieve;
        private TextView discount;

        public RankViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            range = (TextView) itemView.findViewById(R.id.range);
            name = (TextView) itemView.findViewById(R.id.name);
            achieve = (TextView) itemView.findViewById(R.id.achieve);
            discount = (TextView) itemView.findViewById(R.id.discount);
        }
    }

    private class RankAdapter extends RecyclerView.Adapter<RankViewHolder> {

        private JsonArray data;

        @Override
        public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.area_myshop_range_item, parent, false);
            return new RankViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RankViewHolder holder, int position) {
            // Each row needs "pm", "name", "salemoney" and "discount". Doubles are shown by string
            // concatenation, so 1200 appears as "1200.0".
            final JsonObject temp = data.get(position).getAsJsonObject();
            int range = temp.get("pm").getAsInt();
            String name = temp.get("name").getAsString();
            double achieve = temp.get("salemoney").getAsDouble();
            double discount = temp.get("discount").getAsDouble();

            holder.range.setText("" + range);
            holder.name.setText(name);
            holder.achieve.setText("" + achieve);
            holder.discount.setText("" + discount);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goAreaDetail(temp, TYPE_GUIDE);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array or one holding a single empty object shows zero rows.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }

        /**
         * Swaps the whole array and redraws every row.
         */
        public void setData(JsonArray data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }
}
