/*
 * Shows one employee's monthly attendance summary. On create it resolves the department, operator
 * and month from the intent or stored company info, sets up the toolbar and month card, then posts
 * a report request. A successful response fills four counters from the first report_msg entry. It
 * also merges the late, early-leave and missed-punch arrays into one tagged list, which the inner
 * RecyclerView adapter draws as a timeline grouped by type. Picking a month repeats the request,
 * and tapping a row or the calendar icon opens the detail screen with the same department and
 * operator codes.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alorma.timeline.TimelineView;
import com.bigkoo.pickerview.OptionsPickerView;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Attendance extends AppCompatActivity {
    // 当前页面
    private TextView tv_title;
    private ImageView iv_goback;
    private ImageView iv_detail;

    private LinearLayout content;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;
    /**
     * The adapter reads listJson directly, so every change to that field must be followed by
     * listViewInit to refresh the rows.
     */
    private ListAdapter adapter = new ListAdapter();
    private CardView cv_date;
    private TextView tv_year;
    private TextView tv_month;
    private TextView nm_normal;
    private TextView nm_late;
    private TextView nm_before;
    private TextView nm_lost;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private String clientcode;
    private String deptcode;
    private String clientoperaterid;
    private String month;
    private JsonObject dataJson;
    /**
     * Stays null until a request succeeds and is reset to null on failure; getItemCount treats
     * null as an empty list.
     */
    private JsonArray listJson = null;

    private OptionsPickerView picker;
    /**
     * Built once when the activity object is created, so the picker offers the same months for the
     * life of the screen.
     */
    private ArrayList<String> pickerData = D.getLast12Months();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_attendance);
        SysApplication.getInstance().addActivity(this);
        // 基础布局初始化
        tv_title = (TextView) findViewById(R.id.text_title);
        iv_goback = (ImageView) findViewById(R.id.action_goBack);
        iv_detail = (ImageView) findViewById(R.id.action_pos1);
        content = (LinearLayout) findViewById(R.id.content);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        cv_date = (CardView) findViewById(R.id.cv_date);
        // picker is only assigned further down, but this listener can only fire after onCreate has
        // returned, by which time picker is set.
        cv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picker.show();
            }
        });
        tv_year = (TextView) findViewById(R.id.tv_year);
        tv_month = (TextView) findViewById(R.id.tv_month);
        picker = new OptionsPickerView<String>(this);
        picker.setPicker(pickerData);
        picker.setTitle("请选择月份");
        picker.setCyclic(false);
        picker.setCancelable(true);
        picker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Strips the year and month characters so the stored value matches the digit-only
                // form dateViewInit slices, e.g. "YYYY年MM月" becomes "YYYYMM".
                month = pickerData.get(options1).replace("年", "").replace("月", "");
                dateViewInit();
                dataInit();
            }
        });
        nm_normal = (TextView) findViewById(R.id.nm_normal);
        nm_late = (TextView) findViewById(R.id.nm_late);
        nm_before = (TextView) findViewById(R.id.nm_before);
        nm_lost = (TextView) findViewById(R.id.nm_lost);
        // 传参解析
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        // Department and operator come from the intent when a caller supplies them and otherwise
        // fall back to the stored selected company; clientcode always comes from storage.
        deptcode = getIntent().getStringExtra("DEPT");
        if (deptcode == null) {
            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        }
        clientoperaterid = getIntent().getStringExtra("CODE");
        if (clientoperaterid == null) {
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        }
        // dateViewInit slices characters 0–4 and 4–6 of this value, so callers must pass at least
        // six characters in year-then-month order.
        month = getIntent().getStringExtra("DATE");
        // 逻辑方法与回调重写（此处异步调用接口）
        toolbarInit();
        dateViewInit();
        dataInit();
    }

    /**
     * 主界面初始化
     */
    private void toolbarInit() {
        tv_title.setText("考勤统计");
        // 返回
        iv_goback.setVisibility(View.VISIBLE);
        iv_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 详情
        iv_detail.setVisibility(View.VISIBLE);
        iv_detail.setImageResource(R.drawable.calendar);
        iv_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen for today's date rather than for the selected month.
                goAttendanceDetail(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
        });
    }

    /**
     * 获取数据
     */
    private void dataInit() {
        // Parameters are rebuilt on every call, so a retry or a month change always sends the
        // current month value.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("month", month);
        // 请求初始化
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                content.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                content.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // Only the first element of report_msg is used for the counters; a missing or
                    // empty array throws here before the list is built.
                    dataJson = object.get("report_msg").getAsJsonArray().get(0).getAsJsonObject();
                    dataViewInit();
                    makeListJson(object);
                } else {
                    // A response without Ret_flag 1 goes through the same dialog path as a network
                    // error, with a null error so the decoded Ret_msg text is shown.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(Attendance.this);
                alert.setCancelable(false);
                alert.setMessage(error != null ? error.getMessage() : content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // The dialog is skipped when the activity is already finishing, but the list below
                // is still cleared either way.
                if (!isFinishing()) alert.show();
                // Empties the timeline on failure; the four counters keep whatever values the last
                // success set.
                listJson = null;
                listViewInit();
            }
        };
        // A new client is created per request and is given 20000 as its timeout.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_SIGNIN_INFO_REPORT, params, handler);
    }

    /**
     * 日期视图初始化
     */
    private void dateViewInit() {
        // The year is characters 0–3 and the month characters 4–5, e.g. "YYYYMM" shows as "YYYY年"
        // and "MM月".
        tv_year.setText(month.substring(0, 4) + "年");
        tv_month.setText(month.substring(4, 6) + "月");
    }

    /**
     * 数据视图初始化
     */
    private void dataViewInit() {
        nm_normal.setText(dataJson.get("normal").getAsInt() + "天");
        nm_late.setText(dataJson.get("belate").getAsInt() + "次");
        nm_before.setText(dataJson.get("leaveearly").getAsInt() + "次");
        nm_lost.setText(dataJson.get("miss").getAsInt() + "次");
    }

    /**
     * 构建List元素
     */
    private void makeListJson(JsonObject object) {
        listJson = new JsonArray();
        // The server marks an empty category as an array holding one empty object, so "[{}]" is
        // skipped instead of becoming a row with no fields.
        if (!object.get("belate_msg").getAsJsonArray().toString().equals("[{}]")) {
            for (JsonElement element : object.get("belate_msg").getAsJsonArray()) {
                // Each entry is tagged with its category so onBindViewHolder can pick its label;
                // the tag is added to the response objects themselves before they are appended.
                element.getAsJsonObject().addProperty("type", "0"); // 迟到
            }
            // Categories are appended in the order late, early leave, missed punch, so entries of
            // one type are always next to each other, which the grouping logic in onBindViewHolder
            // relies on.
            listJson.addAll(object.get("belate_msg").getAsJsonArray());
        }
        if (!object.get("leaveearly_msg").getAsJsonArray().toString().equals("[{}]")) {
            for (JsonElement element : object.get("leaveearly_msg").getAsJsonArray()) {
                element.getAsJsonObject().addProperty("type", "1"); // 早退
            }
            listJson.addAll(object.get("leaveearly_msg").getAsJsonArray());
        }
        if (!object.get("miss_msg").getAsJsonArray().toString().equals("[{}]")) {
            for (JsonElement element : object.get("miss_msg").getAsJsonArray()) {
                element.getAsJsonObject().addProperty("type", "2"); // 缺卡
            }
            listJson.addAll(object.get("miss_msg").getAsJsonArray());
        }
        listViewInit();
    }

    /**
     * 列表项初始化
     */
    private void listViewInit() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 跳转至考勤详情
     */
    private void goAttendanceDetail(String date) {
        Intent intent = new Intent(Attendance.this, AttendanceDetail.class);
        intent.putExtra("DEPT", deptcode);
        intent.putExtra("CODE", clientoperaterid);
        intent.putExtra("DATE", date);
        startActivity(intent);
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Attendance.this).inflate(R.layout.stuff_attendance_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Declared final so the click listener below can read the row's days value.
            final JsonObject temp =listJson.get(position).getAsJsonObject();
            int type = temp.get("type").getAsInt();
            String time = temp.get("days").getAsString() + " (" + temp.get("week").getAsString() + ") " + temp.get("inputdate").getAsString();
            String message = temp.get("message").getAsString();
            switch (type) {
                case 0:
                    holder.type.setText("迟到");
                    break;
                case 1:
                    holder.type.setText("早退");
                    break;
                case 2:
                    holder.type.setText("缺卡");
                    break;
                default:
                    break;
            };
            holder.time.setText(time);
            // A missed-punch row with an empty message shows the category name instead of a blank
            // line.
            holder.message.setText(message.equals("") && type == 2 ? "缺卡" : message);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goAttendanceDetail(temp.get("days").getAsString());
                }
            });
            // A header label is shown only on the first row of each type group. E.g. types [0,0,1]
            // give visible, hidden, visible, with timeline types 1, 2, 1 before the end overrides
            // below.
            if (position == 0 || listJson.get(position - 1).getAsJsonObject().get("type").getAsInt() != type) {
                holder.type.setVisibility(View.VISIBLE);
                holder.line.setTimelineType(1);
            } else {
                holder.type.setVisibility(View.GONE);
                holder.line.setTimelineType(2);
            }
            // The first and last rows override the group setting with timeline types 0 and 3. In
            // the [0,0,1] example the final types become 0, 2, 3; a single-row list gets 0.
            if (position == 0) {
                holder.line.setTimelineType(0);
            } else if (position == getItemCount() - 1) {
                holder.line.setTimelineType(3);
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 both before any data arrives and when the list is the server's empty
            // marker, so no row is bound from an empty object.
            return (listJson == null || listJson.toString().equals("[{}]")) ? 0 : listJson.size();
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout root;
        private TimelineView line;
        private TextView type;
        private TextView time;
        private TextView message;

        public ListViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            line = (TimelineView) itemView.findViewById(R.id.line);
            type = (TextView) itemView.findViewById(R.id.type);
            time = (TextView) itemView.findViewById(R.id.time);
            message = (TextView) itemView.findViewById(R.id.message);
        }
    }
}
