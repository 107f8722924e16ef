/*
 * Shows appointment statistics for one department and one day, with one row per operator, and
 * opens a per-operator screen when a row is tapped. onCreate reads the date and department from
 * the launching intent and the client codes from the stored selected-company record, then dataInit
 * posts them. The response handler stores the returned JSON array in the shared data field, and
 * the adapter reads that field for both its count and its rows. The loading indicator shows while
 * the request runs. Afterward the list is shown, and the empty text appears when the adapter
 * reports zero items.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppointmentDetail_Dept extends AppCompatActivity {

    /**
     * Request day written as eight digits: year, then month, then day. It is built once in
     * onCreate and sent as findday.
     */
    private String date;

    private TextView text_title;
    private ImageView image_goback;
    private AVLoadingIndicatorView indicator;
    private TextView nodata;
    private RecyclerView list;
    private ListAdapter adapter;

    /**
     * Rows from the last response. This is null before the reply arrives and after a failed or
     * unsuccessful reply, and the adapter counts null as zero rows.
     */
    private JsonArray data;
    private AsyncHttpClient client;
    private RequestParams params;
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private AsyncHttpResponseHandler handler;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_appointmentdetail_dept);
        SysApplication.getInstance().addActivity(this);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);
        // The adapter is created before any data exists. getItemCount returns 0 while data is
        // null, so the list can be attached at once.
        adapter = new ListAdapter();
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);
        list.setHasFixedSize(true);

        // Formats the Date extra for the findday parameter. SimpleDateFormat.format throws
        // IllegalArgumentException if the extra is missing or is not a Date or Number.
        date = new SimpleDateFormat("yyyyMMdd").format(getIntent().getSerializableExtra("date"));
        deptcode = getIntent().getStringExtra("DEPT");
        // The client codes come from the stored selected-company record, not from the intent.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        toolbarInit();
        // Runs last because its handler uses the views and adapter set up above.
        dataInit();
    }

    private void toolbarInit() {
        text_title.setText("预约详情");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void dataInit() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("findday", date);

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                // Hides the list and the empty text while loading, so neither old rows nor an old
                // empty message shows beside the indicator.
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                nodata.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" counts as success. Any other value clears data, so the
                // list shows as empty.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // Each element of OperBespeakInfo_msg becomes one row.
                    data = object.get("OperBespeakInfo_msg").getAsJsonArray();
                } else {
                    data = null;
                }
                // Runs before onFinish, so the empty text is decided here and onFinish only
                // reveals the list.
                listInit();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                data = null;
                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                // Leaves nodata as listInit set it, so an empty result shows the empty list and
                // the no-data text together.
                list.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout in milliseconds, so 20000 is twenty seconds.
        client.setTimeout(20000);
        client.post(API.GET_VIP_BESPEAKOPLIST, params, handler);
    }

    private void listInit() {
        adapter.notifyDataSetChanged();
        // Only ever turns nodata on; onStart has already turned it off for this request.
        if (adapter.getItemCount() == 0)
            nodata.setVisibility(View.VISIBLE);
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AppointmentDetail_Dept.this.getApplicationContext())
                    .inflate(R.layout.stuff_appointmentdetail_dept_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Each row object must have clientoperatername, Bespeak, arrive, sale, salemoney and
            // clientoperaterid. A missing key makes Gson's get return null, and the getAs call
            // then throws.
            final JsonObject temp = data.get(position).getAsJsonObject();
            holder.nme.setText(D.decode(temp.get("clientoperatername").getAsString()));
            holder.apt.setText("预约人数："+temp.get("Bespeak").getAsInt());
            holder.arr.setText("到店人数："+temp.get("arrive").getAsInt());
            holder.csm.setText("消费人数："+temp.get("sale").getAsInt());
            // The amount uses Java's default double text, so 120.5 shows as 120.5 and 120 shows as
            // 120.0.
            holder.pay.setText("消费金额："+temp.get("salemoney").getAsDouble());
            holder.ctt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the Date object again from this activity's intent, so the next screen
                    // gets a Date rather than the formatted string.
                    goAppointmentDetail_Guide((Date)getIntent().getSerializableExtra("date"),
                            temp.get("clientoperaterid").getAsString());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A reply array holding one empty object serializes as [{}] and counts as no rows. For
            // example, [{}] gives 0 while a two-object array gives 2.
            if (data == null || data.toString().equals("[{}]"))
                return 0;
            return data.size();
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout ctt;
        private TextView nme;
        private TextView apt;
        private TextView arr;
        private TextView csm;
        private TextView pay;

        public ListViewHolder(View itemView) {
            super(itemView);
            ctt = (LinearLayout) itemView.findViewById(R.id.ctt);
            nme = (TextView) itemView.findViewById(R.id.nme);
            apt = (TextView) itemView.findViewById(R.id.apt);
            arr = (TextView) itemView.findViewById(R.id.arr);
            csm = (TextView) itemView.findViewById(R.id.csm);
            pay = (TextView) itemView.findViewById(R.id.pay);
        }
    }

    /**
     * The same department and Date are passed on, and CODE carries the tapped row's operator id.
     */
    private void goAppointmentDetail_Guide(Date date, String clientoperaterid) {
        Intent intent = new Intent(this, AppointmentDetail_Guide.class);
        intent.putExtra("CODE", clientoperaterid);
        intent.putExtra("DEPT", deptcode);
        intent.putExtra("date", date);
        startActivity(intent);
    }
}
