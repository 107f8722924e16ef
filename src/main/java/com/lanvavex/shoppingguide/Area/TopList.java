/*
 * Loads this month's attendance ranking for the shop given as CODE and lists one row per staff
 * member, showing rank, avatar, name, position and days attended. dataInit posts the company
 * codes, CODE and the month to the ranking API and hands the reply's dcdept_msg array to the
 * adapter. A failed request or a rejected reply shows a dialog that either retries or closes the
 * screen. Tapping a row opens Attendance for that staff member with the same shop and month.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.Attendance;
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
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 勤奋榜: 本月店铺员工的出勤排名. CODE 为店铺编号, 点击员工查看其考勤统计.
 */
public class TopList extends AppCompatActivity {

    private TextView title, nodata;
    private ImageView back;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;
    /**
     * Created with the activity so that setAdapter can run before any data arrives; getItemCount
     * reports 0 until setData is called.
     */
    private ItemAdapter adapter = new ItemAdapter();

    /**
     * Computed once when the activity is created, as the year followed by a two-digit month. The
     * request and goAttendance both use it, so they always refer to the same month.
     */
    private String month = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_stafflist);
        SysApplication.getInstance().addActivity(this);

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        nodata = (TextView) findViewById(R.id.nodata);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);

        // Calendar.MONTH counts from 0, so 1 is added for the month shown. This reads the clock
        // again instead of using month.
        title.setText((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月勤奋榜");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dataInit();
    }

    private void dataInit() {
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        params.put("code", getIntent().getStringExtra("CODE"));
        params.put("month", month);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Every attempt, retries included, shows the loading indicator and hides the empty
                // text until the reply is handled.
                indicator.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The reply is parsed in full only after a Ret_flag of "1", and dcdept_msg
                    // must then be an array.
                    JsonObject object = (JsonObject) new JsonParser().parse(content);
                    adapter.setData(object.get("dcdept_msg").getAsJsonArray());
                    // The empty text follows getItemCount, so a reply of [{}] also counts as
                    // empty.
                    nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    // A rejected reply goes to onFailure so it gets the same retry dialog as a
                    // network error.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(TopList.this);
                alert.setCancelable(false);
                // A failure without a message shows the networkfailure string.
                alert.setMessage(error.getMessage() == null ? getString(R.string.networkfailure) : error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls dataInit again, which builds new params and a new client.
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can't be cancelled, so the user must pick either retry or
                        // exit; exit closes the screen.
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_DC_SHOP_TASK_DEPT_TOP, params, handler);
    }

    private void goAttendance(String code) {
        Intent intent = new Intent(this, Attendance.class);
        // DEPT is the shop code this list was opened with, CODE is the tapped member's operid and
        // DATE is the month used for the ranking.
        intent.putExtra("DEPT", getIntent().getStringExtra("CODE"));
        intent.putExtra("CODE", code);
        intent.putExtra("DATE", month);
        startActivity(intent);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private JsonArray data;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(TopList.this).inflate(R.layout.area_stafflist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Each row must have pm, operaterurl, name, position, days and operid; pm is shown in
            // the rank field.
            final JsonObject temp = data.get(position).getAsJsonObject();
            holder.range.setText(temp.get("pm").getAsString());
            U.displayAvatar(holder.avatar, temp.get("operaterurl").getAsString());
            holder.name.setText(temp.get("name").getAsString());
            holder.job.setText(temp.get("position").getAsString());
            // For example, a days value of "22" is shown as 出勤22天.
            holder.num.setText("出勤" + temp.get("days").getAsString() + "天");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goAttendance(temp.get("operid").getAsString());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A single empty object counts as no rows: the reply [{}] gives 0, while [{...},{...}]
            // gives 2.
            return data == null || data.toString().equals("[{}]") ? 0 : data.size();
        }

        public void setData(JsonArray data) {
            this.data = data;
            // Redraws the whole list, since each reply replaces every row.
            notifyDataSetChanged();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView range, name, job, num;
        private ImageView avatar;

        private ItemViewHolder(View itemView) {
            super(itemView);
            range = (TextView) itemView.findViewById(R.id.range);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            job = (TextView) itemView.findViewById(R.id.job);
            num = (TextView) itemView.findViewById(R.id.num);
        }
    }
}
