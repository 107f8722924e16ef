/*
 * Shows a scrollable day-by-day list of appointment statistics covering roughly six months before
 * and after today, fetched from a server, and routes taps on a day to detail or creation screens.
 * onCreate resolves the department, client and operator ids, and dataInit posts the date window.
 * On success, calendarInit pairs each day with a guide-level and a department-level JSON entry,
 * and listInit installs a fresh AppointmentAdapter. The fields mode, lastPosition and lastOffset
 * are shared by the navigation methods, the scroll listener and listInit. Leaving for another
 * screen sets mode to 1, so the reload in onResume restores the saved scroll spot instead of
 * jumping back to today.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Appointment extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    /**
     * One map per day, holding the keys "date" (a Date), "data_guide" and "data_dept"
     * (JsonObjects); calendarInit replaces the whole list on every successful load.
     */
    private List<Map<String, Object>> dates = new ArrayList<>();

    private AVLoadingIndicatorView indicator;
    private RecyclerView list;
    private LinearLayoutManager manager;
    private AppointmentAdapter adapter;

    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    /**
     * Read from the TYPE extra with default 5; in read-only mode the value 5 selects department
     * figures, and any other value selects guide figures.
     */
    private int type;
    /**
     * 0 scrolls to today's row after a load; the go* methods set it to 1, so later loads restore
     * lastPosition and lastOffset instead.
     */
    private int mode = 0;
    private boolean editable;

    /**
     * Adapter position and pixel top of the first visible row. They are saved when scrolling stops
     * and before opening another screen.
     */
    private int lastPosition;
    private int lastOffset;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate, so the shared SysApplication instance drops
        // this activity once it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_appointment);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        list = (RecyclerView) findViewById(R.id.list);
        manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        // An explicit DEPT or CODE extra takes priority; a null extra falls back to the stored
        // SelectedCompanyInfo value, while clientcode always comes from storage.
        deptcode = getIntent().getStringExtra("DEPT");
        if (deptcode == null)
            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = getIntent().getStringExtra("CODE");
        if (clientoperaterid == null)
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        type = getIntent().getIntExtra("TYPE", 5);
        // EDIT defaults to true, so a caller must pass false explicitly to get the read-only view.
        editable = getIntent().getBooleanExtra("EDIT", true);

        toolbarInit();
        dataInit();
    }

    private void toolbarInit() {
        text_title.setText("会员预约");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dataInit() {
        // The request window runs from six months before now to six months after. Both Calendars
        // are rebuilt on each call because calendarInit advances the start Calendar in place.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.MONTH, -6);
        final Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.MONTH, 6);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("begdate", format.format(minDate.getTime()));
        params.put("enddate", format.format(maxDate.getTime()));
        // The handler captures this copy of the start date. calendarInit mutates it day by day,
        // which is safe only because every dataInit call makes new Calendars.
        final Calendar finalMinDate = minDate;
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The list is hidden while the request runs; onFinish shows it again and hides the
                // indicator.
                list.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" counts as success. The body is decoded with D.decode
                // before parsing, and the two arrays must match the day order that calendarInit
                // expects.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    final JsonParser parser = new JsonParser();
                    final JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    calendarInit(finalMinDate, maxDate, object.get("BespeakInfo_msg").getAsJsonArray(),
                            object.get("DeptBespeakInfo_msg").getAsJsonArray());
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Appointment.this);
                    alert.setMessage(D.decode(D.getSingleKey(content, "Ret_msg")));
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // The alert's OK button closes this screen. It is not shown if the activity is
                    // already finishing, because a dialog cannot attach to a closing window.
                    if (!Appointment.this.isFinishing())
                        alert.show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                list.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VIP_BESPEAK, params, handler);
    }

    private void calendarInit(Calendar minDate, Calendar maxDate, JsonArray guideData, JsonArray deptData) {
        dates = new ArrayList<>();
        int j = 1;
        int k = 0;
        try {
            // The != test compares Calendar references, which are always distinct, so the loop
            // ends only at the yyyyMMdd match below or through an exception. Days start at minDate
            // plus one day, and j starts at 1, so array element 0 is never read.
            for (int i = 1; minDate != maxDate; i++, j++) {
                Map<String, Object> map = new HashMap<>();
                minDate.add(Calendar.DAY_OF_MONTH, 1);
                map.put("date", minDate.getTime());
                map.put("data_guide", guideData.get(j).getAsJsonObject());
                map.put("data_dept", deptData.get(j).getAsJsonObject());
                dates.add(map);
                // Today's date and the row's date are both cut to midnight and compared as
                // strings. Date.toString omits milliseconds, so the leftover millisecond part does
                // not matter. calendarInit's getTime gives date2 its own Date, so the stored
                // "date" keeps its time of day.
                Date date1 = new Date();
                date1.setSeconds(0);
                date1.setMinutes(0);
                date1.setHours(0);
                Date date2 = minDate.getTime();
                date2.setSeconds(0);
                date2.setMinutes(0);
                date2.setHours(0);
                // k records the 1-based counter of today's row. For example, if today is the 183rd
                // day added, k is 183 and listInit(182) targets index 182 of dates. If no row
                // matches, k stays 0 and listInit receives -1.
                if (date1.toString().equals(date2.toString()))
                    k = i;
                if (new SimpleDateFormat("yyyyMMdd").format(minDate.getTime()).equals(new SimpleDateFormat("yyyyMMdd").format(maxDate.getTime())))
                    break;
            }
            // Any exception, such as a JSON array shorter than the date range, skips listInit
            // entirely, so the list keeps the adapter it already had.
            listInit(k - 1);
        } catch (Exception e) {

        }
    }

    private void listInit(int pos) {
        // The previous adapter is passed to swapAdapter, and then the new one is set with
        // setAdapter. The result is that the list ends up bound to a new adapter over the fresh
        // dates list.
        list.swapAdapter(adapter, true);
        adapter = new AppointmentAdapter(dates);
        list.setAdapter(adapter);
        if (mode == 0)
            list.scrollToPosition(pos);
        else
            manager.scrollToPositionWithOffset(lastPosition, lastOffset);
        // Once scrolling settles, the first attached child's position and top are stored, so the
        // next reload in mode 1 can return to the same spot.
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    lastPosition = manager.getPosition(manager.getChildAt(0));
                    lastOffset = manager.getChildAt(0).getTop();
                }
            }
        });
    }

    /**
     * Every navigation method sets mode to 1 and saves the current scroll spot before leaving.
     * onResume reloads the data, and listInit then reads these values. Guide details get the
     * operator CODE, DEPT and the Date.
     */
    private void goAppointmentDetail_Guide(Date date) {
        mode = 1;
        lastPosition = manager.getPosition(manager.getChildAt(0));
        lastOffset = manager.getChildAt(0).getTop();
        Intent intent = new Intent(this, AppointmentDetail_Guide.class);
        intent.putExtra("CODE", clientoperaterid);
        intent.putExtra("DEPT", deptcode);
        intent.putExtra("date", date);
        startActivity(intent);
    }

    /**
     * Department details get only DEPT and the Date, with no operator code.
     */
    private void goAppointmentDetail_Dept(Date date) {
        mode = 1;
        lastPosition = manager.getPosition(manager.getChildAt(0));
        lastOffset = manager.getChildAt(0).getTop();
        Intent intent = new Intent(this, AppointmentDetail_Dept.class);
        intent.putExtra("DEPT", deptcode);
        intent.putExtra("date", date);
        startActivity(intent);
    }

    /**
     * Unlike the detail screens, the creator receives the day as a yyyyMMdd string rather than a
     * Date.
     */
    private void goAppointmentCreator(Date date) {
        mode = 1;
        lastPosition = manager.getPosition(manager.getChildAt(0));
        lastOffset = manager.getChildAt(0).getTop();
        Intent intent = new Intent(this, AppointmentCreator.class);
        intent.putExtra("DEPT", deptcode);
        intent.putExtra("date", new SimpleDateFormat("yyyyMMdd").format(date));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return from the detail and creator screens, so
        // counts changed there are fetched again.
        dataInit();
    }

    private class AppointmentAdapter extends RecyclerView.Adapter<AppointmentViewHolder> {

        private List<Map<String, Object>> data;

        /**
         * Keeps a reference to the list it is given, so the adapter shows whatever calendarInit
         * built just before listInit.
         */
        private AppointmentAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_appointment_item, parent, false);
            return new AppointmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppointmentViewHolder holder, int position) {
            Map<String, Object> tempmap = data.get(position);
            final Date date = (Date) tempmap.get("date");
            final JsonObject data_guide = (JsonObject) tempmap.get("data_guide");
            final JsonObject data_dept = (JsonObject) tempmap.get("data_dept");

            holder.text_day.setText(new SimpleDateFormat("MM月dd日").format(date));
            holder.text_week.setText(new SimpleDateFormat("E").format(date));
            // Stored dates carry the time of day when the window was built, so today's row may
            // already be "before" now. The isToday branch forces the add button back on and
            // highlights today's day and weekday text.
            if (date.before(new Date()))
                holder.button_add.setVisibility(View.GONE);
            else
                holder.button_add.setVisibility(View.VISIBLE);
            if (D.isToday(date)) {
                holder.button_add.setVisibility(View.VISIBLE);
                holder.text_day.setTextColor(getResources().getColor(R.color.colorAccent));
                holder.text_week.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            int guide_num_appointed = data_guide.get("Bespeak").getAsInt();
            int guide_num_arrived = data_guide.get("arrive").getAsInt();
            int guide_num_saled = data_guide.get("sale").getAsInt();
            double guide_num_money = data_guide.get("salemoney").getAsDouble();
            int dept_num_appointed = data_dept.get("Bespeak").getAsInt();
            int dept_num_arrived = data_dept.get("arrive").getAsInt();
            int dept_num_saled = data_dept.get("sale").getAsInt();
            double dept_num_money = data_dept.get("salemoney").getAsDouble();
            // Editable mode: a department manager sees guide | department pairs, and the row
            // counts as empty only when both appointment counts are zero. The icon still follows
            // the guide count. Other users see guide figures only.
            if (editable) {
                if (U.isDeptManager()) {
                    if (guide_num_appointed == 0 && dept_num_appointed == 0) {
                        holder.button_add.setImageResource(R.drawable.addchars);
                        holder.hint_nodata.setVisibility(View.VISIBLE);
                        holder.layout_content.setVisibility(View.GONE);
                    } else {
                        holder.button_add.setImageResource(
                                guide_num_appointed == 0 ? R.drawable.addchars : R.drawable.appointment_edit);
                        holder.hint_nodata.setVisibility(View.GONE);
                        holder.layout_content.setVisibility(View.VISIBLE);
                        holder.text_num_appointed.setText("预约人数：" + guide_num_appointed + " | " + dept_num_appointed);
                        holder.text_num_arrived.setText("到店人数：" + guide_num_arrived + " | " + dept_num_arrived);
                        holder.text_num_consume.setText(
                                "消费情况：" +
                                        guide_num_saled + "  ¥ " +
                                        guide_num_money + " | " +
                                        dept_num_saled + "  ¥ " + dept_num_money);
                    }
                } else {
                    if (guide_num_appointed == 0) {
                        holder.button_add.setImageResource(R.drawable.addchars);
                        holder.hint_nodata.setVisibility(View.VISIBLE);
                        holder.layout_content.setVisibility(View.GONE);
                    } else {
                        holder.button_add.setImageResource(
                                R.drawable.appointment_edit);
                        holder.hint_nodata.setVisibility(View.GONE);
                        holder.layout_content.setVisibility(View.VISIBLE);
                        holder.text_num_appointed.setText("预约人数：" + guide_num_appointed);
                        holder.text_num_arrived.setText("到店人数：" + guide_num_arrived);
                        holder.text_num_consume.setText(
                                "消费情况：" +
                                        guide_num_saled + "  ¥ " + guide_num_money);
                    }
                }
            } else {
                // Read-only mode shows a single set of figures: department figures when type is 5,
                // and guide figures otherwise.
                if (type == 5) {
                    if (dept_num_appointed == 0) {
                        holder.button_add.setImageResource(R.drawable.addchars);
                        holder.hint_nodata.setVisibility(View.VISIBLE);
                        holder.layout_content.setVisibility(View.GONE);
                    } else {
                        holder.button_add.setImageResource(
                                dept_num_appointed == 0 ? R.drawable.addchars : R.drawable.appointment_edit);
                        holder.hint_nodata.setVisibility(View.GONE);
                        holder.layout_content.setVisibility(View.VISIBLE);
                        holder.text_num_appointed.setText("预约人数：" + dept_num_appointed);
                        holder.text_num_arrived.setText("到店人数：" + dept_num_arrived);
                        holder.text_num_consume.setText(
                                "消费情况：" +
                                        dept_num_saled + "  ¥ " + dept_num_money);
                    }
                } else {
                    if (guide_num_appointed == 0) {
                        holder.button_add.setImageResource(R.drawable.addchars);
                        holder.hint_nodata.setVisibility(View.VISIBLE);
                        holder.layout_content.setVisibility(View.GONE);
                    } else {
                        holder.button_add.setImageResource(
                                guide_num_appointed == 0 ? R.drawable.addchars : R.drawable.appointment_edit);
                        holder.hint_nodata.setVisibility(View.GONE);
                        holder.layout_content.setVisibility(View.VISIBLE);
                        holder.text_num_appointed.setText("预约人数：" + guide_num_appointed);
                        holder.text_num_arrived.setText("到店人数：" + guide_num_arrived);
                        holder.text_num_consume.setText(
                                "消费情况：" +
                                        guide_num_saled + "  ¥ " + guide_num_money);
                    }
                }
            }

            if (editable)
                holder.button_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goAppointmentCreator(date);
                    }
                });

            // Tapping the stats area opens department details only for a department manager with
            // type 5. Every other case opens guide details.
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (U.isDeptManager()) {
                        if (type == 5)
                            goAppointmentDetail_Dept(date);
                        else
                            goAppointmentDetail_Guide(date);
                    } else {
                        goAppointmentDetail_Guide(date);
                    }
                }
            });

            // This check runs before the read-only hide below. As a result, a current or future
            // day still gets a root listener even when editable is false.
            if (holder.button_add.getVisibility() == View.VISIBLE) {
                holder.layout_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A root tap opens department details for a manager. For anyone else it
                        // opens the creator, which is the same action as the add button.
                        if (U.isDeptManager()) {
                            goAppointmentDetail_Dept(date);
                        } else {
                            goAppointmentCreator(date);
                        }
                    }
                });
            }
            if (!editable) holder.button_add.setVisibility(View.GONE);
        }


        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class AppointmentViewHolder extends RecyclerView.ViewHolder {

        private ImageView button_add;
        private TextView text_day;
        private TextView text_week;
        private TextView hint_nodata;
        private TextView text_num_appointed;
        private TextView text_num_arrived;
        private TextView text_num_consume;
        private CardView layout_root;
        private RelativeLayout layout_content;

        public AppointmentViewHolder(View itemView) {
            super(itemView);
            text_day = (TextView) itemView.findViewById(R.id.text_day);
            text_week = (TextView) itemView.findViewById(R.id.text_week);
            button_add = (ImageView) itemView.findViewById(R.id.button_add);
            hint_nodata = (TextView) itemView.findViewById(R.id.hint_nodata);
            text_num_appointed = (TextView) itemView.findViewById(R.id.text_num_appointed);
            text_num_arrived = (TextView) itemView.findViewById(R.id.text_num_arrived);
            text_num_consume = (TextView) itemView.findViewById(R.id.text_num_consume);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            layout_root = (CardView) itemView.findViewById(R.id.layout_root);
            // Holders are kept out of the recycled view pool, so the today colours and the
            // conditional root listener from one row are never reused on another row without being
            // reset.
            setIsRecyclable(false);
        }
    }
}
