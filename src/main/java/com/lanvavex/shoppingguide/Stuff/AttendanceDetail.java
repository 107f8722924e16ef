/*
 * An Android screen that shows one person's attendance for a chosen day, above a month calendar
 * that marks days by status. On creation it reads the day from the intent, and the department and
 * operator codes from intent extras or, failing those, from stored company info. It then sends two
 * independent HTTPS POST requests: a month summary that puts green or red dots on calendar days,
 * and a day detail that fills the header and the list of punch records. The fields date, listData
 * and infoData are shared by the network callbacks, the calendar listeners and the RecyclerView
 * adapter. Picking another day reloads only the detail, and paging the month reloads only the
 * summary. A successful return from the appeal screen reloads both.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The activity implements both calendar listeners itself, so day taps and month paging arrive as
 * onDateSelected and onMonthChanged; the suppression covers the deprecated Resources.getColor and
 * getDrawable calls below.
 */
@SuppressWarnings("deprecation")
public class AttendanceDetail extends AppCompatActivity implements OnDateSelectedListener, OnMonthChangedListener {

    private TextView tv_title;
    private ImageView iv_goback;
    private RelativeLayout rl_info;
    private TextView tv_name;
    private TextView tv_dept;
    private TextView tv_date;
    private TextView tv_week;
    private ScrollView content;
    private AVLoadingIndicatorView indicator;
    private MaterialCalendarView calendar;

    private RecyclerView list;

    private ListAdapter adapter;

    /**
     * Detail rows for the selected day, read by the adapter on every bind; null means an empty
     * list, because getItemCount returns 0 for it.
     */
    private JsonArray listData;
    /**
     * Header data for the selected day; only its first element is ever read.
     */
    private JsonArray infoData;

    /**
     * Selected day as yyyy-MM-dd with a zero-padded month and day; request keys and the appeal
     * extra are derived from it.
     */
    private String date;
    /**
     * Month is kept 1-based here, unlike CalendarDay's 0-based month.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Person whose attendance is shown: the "CODE" extra if present, otherwise the stored
     * operator.
     */
    private String clientoperaterid;

    /**
     * Always the stored operator; compared with clientoperaterid so appeal buttons appear only
     * when someone views their own records.
     */
    private String clientoperateridori;

    private String deptcode;

    private String clientcode;

    /**
     * The adapter is built here so it already exists when onCreate attaches it to the list.
     */
    public AttendanceDetail() {
        adapter = new ListAdapter();
    }

    /**
     * Pads to two digits for date strings: 7 gives "07", 12 gives "12".
     */
    private static String numFix(int num) {
        return num <= 9 ? "0" + num : "" + num;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the appeal screen started by complain; on RESULT_OK both the calendar
        // dots and the day's rows are fetched again.
        if (resultCode == RESULT_OK && requestCode == 0) {
            // Removing the dashes and keeping six characters turns yyyy-MM-dd into the yyyyMM
            // month key.
            loadSimpleData(date.replace("-", "").substring(0, 6));
            loadDetailData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.stuff_attendancedetail);

        SysApplication.getInstance().addActivity(this);

        tv_title = (TextView)findViewById(R.id.text_title);
        iv_goback = (ImageView)findViewById(R.id.action_goBack);

        rl_info = (RelativeLayout)findViewById(R.id.info);
        rl_info.setOnClickListener(null);

        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_dept = (TextView)findViewById(R.id.tv_dept);
        tv_date = (TextView)findViewById(R.id.tv_date);
        tv_week = (TextView)findViewById(R.id.tv_week);

        content = (ScrollView)findViewById(R.id.content);

        indicator = (AVLoadingIndicatorView)findViewById(R.id.indicator);
        calendar = (MaterialCalendarView)findViewById(R.id.calendar);
        list = (RecyclerView)findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);
        // Nested scrolling is turned off so the list scrolls together with the enclosing
        // ScrollView instead of on its own.
        list.setNestedScrollingEnabled(false);

        // The company code always comes from stored company info; only the department and operator
        // can be overridden by intent extras.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");

        deptcode = getIntent().getStringExtra("DEPT");

        if (deptcode == null) {
            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        }

        clientoperaterid = getIntent().getStringExtra("CODE");

        if (clientoperaterid == null) {
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        }

        clientoperateridori = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // The "DATE" extra must be present and in yyyy-MM-dd form: a missing extra makes the
        // substring calls below throw a NullPointerException, and a shorter string throws
        // StringIndexOutOfBoundsException.
        date = getIntent().getStringExtra("DATE");

        // Fixed offsets are used: characters 0 to 4 hold the year, 5 to 7 the month and 8 to 10
        // the day.
        year = Integer.parseInt(date.substring(0, 4));
        month = Integer.parseInt(date.substring(5, 7));
        day = Integer.parseInt(date.substring(8, 10));


        calendar.setTopbarVisible(false);
        calendar.setCurrentDate(D.stringToDate(date, "yyyy-MM-dd"));
        calendar.setSelectedDate(D.stringToDate(date, "yyyy-MM-dd"));
        calendar.setOnDateChangedListener(this);
        calendar.setOnMonthChangedListener(this);
        calendar.setSelectionColor(getResources().getColor(R.color.selected));

        // Content stays hidden until listInit runs; the indicator is hidden only when the month
        // request finishes.
        content.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);

        toolbarInit();

        // Both requests run at once with no ordering between them, so either may finish first.
        loadSimpleData(date.replace("-", "").substring(0, 6));
        loadDetailData();
    }

    private void toolbarInit() {
        tv_title.setText("考勤详情");
        iv_goback.setVisibility(View.VISIBLE);
        iv_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The parameter is the yyyyMM month key and shadows the date field, so a retry asks again for
     * the same month.
     */
    private void loadSimpleData(final String date) {
        RequestParams rp = D.getCommonParams(AttendanceDetail.this);
        rp.put("clientcode", clientcode);
        rp.put("clientoperaterid", clientoperaterid);
        // The month key is sent under the parameter name "morth".
        rp.put("morth", date);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success and after failure, so the indicator disappears
                // either way.
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success; any other reply has its decoded Ret_msg sent through
                // onFailure, so server errors and network errors share one dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject root = parser.parse(content).getAsJsonObject();
                    // Each element carries "days" as yyyyMMdd and a numeric "sb" status that
                    // calendarInit reads.
                    JsonArray data = root.get("UserInfo_msg").getAsJsonArray();

                    calendarInit(data);
                }
                else {
                    this.onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                AlertDialog.Builder errMsg = new AlertDialog.Builder(AttendanceDetail.this);
                errMsg.setCancelable(false);
                errMsg.setMessage(error.getMessage());
                errMsg.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadSimpleData(date);
                    }
                });
                errMsg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                // The dialog is shown only while the activity is not finishing, because it needs a
                // live window.
                if (!AttendanceDetail.this.isFinishing()) {
                    errMsg.show();
                }

                // A failed month request also empties the day list, and listInit still reveals the
                // content.
                listData = null;
                listInit();
            }
        };

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.ATTENDANCE_TABLE, rp, handler);
    }

    private void loadDetailData() {
        RequestParams rp = D.getCommonParams(AttendanceDetail.this);
        rp.put("deptcode", deptcode);
        rp.put("clientcode", clientcode);
        rp.put("clientoperaterid", clientoperaterid);
        // Unlike the month request, the day is sent as the full yyyy-MM-dd string.
        rp.put("days", date);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject)parser.parse(content);
                    // Attend_msg fills the header, and AttendDet_msg holds the punch rows that the
                    // adapter reads.
                    infoData = root.get("Attend_msg").getAsJsonArray();
                    listData = root.get("AttendDet_msg").getAsJsonArray();
                    infoInit();
                    listInit();
                }
                else {
                    this.onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                AlertDialog.Builder errMsg = new AlertDialog.Builder(AttendanceDetail.this);
                errMsg.setCancelable(false);
                errMsg.setMessage(error.getMessage());
                errMsg.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadDetailData();
                    }
                });
                errMsg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                if (!AttendanceDetail.this.isFinishing()) {
                    errMsg.show();
                }

                listData = null;
                listInit();
            }
        };

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.GET_SIGNININFO_DAY, rp, handler);
    }

    private void infoInit() {
        // Only the first header entry is used; an empty array would make get(0) throw.
        JsonObject temp = infoData.get(0).getAsJsonObject();

        tv_name.setText(temp.get("opername").getAsString());
        tv_dept.setText(temp.get("deptname").getAsString());
        tv_date.setText(temp.get("day").getAsString());
        tv_week.setText(temp.get("week").getAsString());
    }

    private void listInit() {
        // notifyDataSetChanged makes the adapter re-read listData through getItemCount, and the
        // content is then shown even when the list is empty.
        adapter.notifyDataSetChanged();
        content.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts the month's days by "sb": 1 gets a green dot, 2 a red dot, and any other value gets
     * none.
     */
    private void calendarInit(JsonArray data) {
        ArrayList<CalendarDay> statusOneDates = new ArrayList<>();
        ArrayList<CalendarDay> statusTwoDates = new ArrayList<>();
        for (JsonElement element : data) {
            JsonObject temp = element.getAsJsonObject();
            String date = temp.get("days").getAsString();
            int sbType = temp.get("sb").getAsInt();
            if (sbType == 1) {
                statusOneDates.add(CalendarDay.from(D.stringToDate(date, "yyyyMMdd")));
            }
            else if (sbType == 2) {
                statusTwoDates.add(CalendarDay.from(D.stringToDate(date, "yyyyMMdd")));
            }
        }

        EventDecorator decoratorOne = new EventDecorator(Color.GREEN, statusOneDates);
        EventDecorator decoratorTwo = new EventDecorator(Color.RED, statusTwoDates);

        // Old decorators are removed first; otherwise each month change would stack new dots on
        // top of earlier ones.
        calendar.removeDecorators();
        calendar.addDecorator(decoratorOne);
        calendar.addDecorator(decoratorTwo);
    }

    /**
     * Sends the record id and the day as yyyyMMdd; request code 0 is the one onActivityResult
     * checks.
     */
    private void complain(String id) {
        Intent intent = new Intent(AttendanceDetail.this, SignInComplain.class);
        intent.putExtra("ID", id);
        intent.putExtra("DATE", date.replace("-",""));

        startActivityForResult(intent, 0);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay calendarDay, boolean selected) {
        // Formats the tapped day the same way as the date field, so tapping the day already shown
        // sends no new request.
        if (!date.equals(new SimpleDateFormat("yyyy-MM-dd").format(calendarDay.getDate()))) {
            year = calendarDay.getYear();
            // CalendarDay months are 0-based: getMonth() of 0 becomes 1 and then "01" after
            // numFix.
            month = calendarDay.getMonth() + 1;
            day = calendarDay.getDay();

            // Only the detail is reloaded; the month's dots change only through onMonthChanged.
            date = year + "-" + numFix(month) + "-" + numFix(day);

            loadDetailData();
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // The parameter named date shadows the field; a getMonth() of 8 produces the key yyyy
        // followed by "09".
        loadSimpleData(date.getYear() + numFix(date.getMonth() + 1));
    }

    /**
     * Puts a dot of radius 10 in one color under each day in its set; calendarInit creates one
     * decorator for each status.
     */
    private class EventDecorator implements DayViewDecorator {

        private final int color;
        private final HashSet<CalendarDay> dates;

        EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            // The days are copied into a HashSet so that shouldDecorate, called for each visible
            // day, does a hash lookup.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new DotSpan(10, color));
        }
    }

    /**
     * Caches the row's views once, so binding does not repeat the findViewById lookups.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView where;
        private TextView time;
        private TextView hint;
        private AppCompatButton complain;

        public ListViewHolder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.tv_name);
            where = (TextView)itemView.findViewById(R.id.tv_where);
            time = (TextView)itemView.findViewById(R.id.tv_time);
            hint = (TextView)itemView.findViewById(R.id.tv_hint);
            complain = (AppCompatButton)itemView.findViewById(R.id.bt_stat);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(AttendanceDetail.this);
            View view = inflater.inflate(R.layout.stuff_attendancedetail_item, parent, false);
            ListViewHolder holder = new ListViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Every row must hold all five string keys read below; a missing key makes getAsString
            // fail on null.
            final JsonObject temp = listData.get(position).getAsJsonObject();
            String name = temp.get("KQName").getAsString();
            String where = temp.get("MachineName").getAsString();
            String time = temp.get("inputdate").getAsString();
            String message = temp.get("message").getAsString();
            String status = temp.get("appmsg").getAsString();

            holder.name.setText(name);
            holder.where.setText(where);
            holder.time.setText(time);
            holder.hint.setText(message);
            holder.complain.setText(status);

            // The button shows only when the viewer is looking at their own records and the row
            // has a non-empty status.
            if (clientoperaterid.equals(clientoperateridori) && !status.equals("")) {
                holder.complain.setVisibility(View.VISIBLE);
            }
            else {
                holder.complain.setVisibility(View.GONE);
            }

            // Only the "申诉" status gets the alert background and a click that opens the appeal for
            // this row's kqtypeid. Other statuses clear the listener, so a recycled holder cannot
            // keep an earlier row's click.
            if (status.equals("申诉")) {
                holder.complain.setBackground(getResources().getDrawable(R.drawable.button_stat_wrong));
                holder.complain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        complain(temp.get("kqtypeid").getAsString());
                    }
                });
            }
            else {
                holder.complain.setBackground(getResources().getDrawable(R.drawable.button_stat_normal));
                holder.complain.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // A single empty object, which serialises as "[{}]", counts as no rows, because
            // binding it would find none of the keys.
            if (listData == null || listData.toString().equals("[{}]")) {
                return 0;
            }
            return listData.size();
        }
    }
}
