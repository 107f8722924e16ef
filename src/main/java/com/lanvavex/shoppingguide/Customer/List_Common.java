/*
 * Lists members for one of four modes chosen by the MODE extra (ADD, CSM, DPT, ARR); each mode
 * sets the toolbar title and the GT value sent to GET_MY_VIP_INFO. onCreate reads the extras,
 * attaches an initially empty adapter and calls dataInit, which fills the data field. listInit
 * then refreshes the adapter, and ListAdapter reads data directly. Tapping a row opens
 * CustomerDynamic with that member's vipcode. The activity registers with SysApplication in
 * onCreate and removes itself in onDestroy.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class List_Common extends AppCompatActivity {

    /**
     * MODE is the intent extra, while TITLE and ARG are derived from it in the switch below.
     */
    private String MODE, TITLE, ARG, clientcode, clientoperaterid_ori, clientoperaterid_new, deptcode, date;

    private TextView text_title, nodata;
    private ImageView image_goback, image_date;
    private RecyclerView list;
    private ListAdapter adapter;
    private AVLoadingIndicatorView indicator;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    /**
     * Null until a successful response arrives, and set back to null on any failure. ListAdapter
     * treats null as an empty list.
     */
    private JsonArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_list_common);

        SysApplication.getInstance().addActivity(this);

        MODE = getIntent().getStringExtra("MODE");
        // A switch on a null String throws NullPointerException, so MODE is required. Any unlisted
        // value leaves TITLE and ARG null.
        switch (MODE) {
            case "ADD":
                TITLE = "新增会员";
                ARG = "TodayNew";
                break;

            case "CSM":
                TITLE = "消费会员";
                ARG = "SalesVip";
                break;

            case "DPT":
                TITLE = "店铺会员";
                ARG = "";
                break;

            case "ARR":
                TITLE = "到店会员";
                ARG = "VipToShop";
                break;
        }

        // DEPT and CODE are optional and fall back to the stored department and operator. CODE
        // supplies the operator whose members are listed, and it is sent as clientoperaterid.
        deptcode = getIntent().getStringExtra("DEPT");
        if (deptcode == null) {
            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        }
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid_ori = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        clientoperaterid_new = getIntent().getStringExtra("CODE");
        if (clientoperaterid_new == null) clientoperaterid_new = clientoperaterid_ori;

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_date = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);

        // The adapter is attached before any data exists; getItemCount returns 0 while data is
        // null, so this is safe to bind early.
        adapter = new ListAdapter();
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);
        list.setHasFixedSize(true);

        toolbarInit();
        dataInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title.setText(TITLE);

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_date.setImageResource(R.drawable.calendar);
        image_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void dataInit() {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid_new);
        // GT carries the mode's ARG, which is an empty string for DPT.
        params.put("GT", ARG);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                indicator.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Unlike ImpressionEvent, the whole response is parsed without D.decode. Only the
                // UserName and vipcode fields go through D.decode, later in onBindViewHolder.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    data = object.get("MyVipInFo_msg").getAsJsonArray();
                } else {
                    // Any result other than "1" clears the data, so the list shows the no-data
                    // text.
                    data = null;
                }

                listInit();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                data = null;
                listInit();
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // Runs after both outcomes, so the indicator always disappears once the request
                // ends.
                indicator.setVisibility(View.GONE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.GET_MY_VIP_INFO, params, handler);
    }

    private void listInit() {
        // listInit only shows the nodata text; hiding it again is left to onStart.
        adapter.notifyDataSetChanged();

        if (adapter.getItemCount() == 0) {
            nodata.setVisibility(View.VISIBLE);
        }
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout content;
        private ImageView image;
        private TextView name,level,text_customerType;

        public ListViewHolder(View itemView) {
            super(itemView);

            content = (LinearLayout) itemView.findViewById(R.id.content);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            text_customerType = (TextView) itemView.findViewById(R.id.text_customerType);
            level = (TextView) itemView.findViewById(R.id.level);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_list_common_item, parent, false);

            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // data is non-null here because getItemCount returns 0 whenever it is null.
            JsonObject temp = data.get(position).getAsJsonObject();

            U.displayAvatar(holder.image, temp.get("Img").getAsString());
            holder.name.setText(D.decode(temp.get("UserName").getAsString()));
            holder.level.setText(temp.get("gradename").getAsString());

            // The decoded vipcode is captured per row and passed on as the VIPCODE extra.
            final String vipcode = D.decode(temp.get("vipcode").getAsString());
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(vipcode);
                }
            });

            final JsonElement label = temp.get("label");
            // An absent label or an empty string hides the tag. The else branch sets it visible
            // again, because recycled holders may have been hidden by an earlier row.
            if (label == null || TextUtils.isEmpty(label.getAsString())){
                holder.text_customerType.setVisibility(View.GONE);
            }else {
                holder.text_customerType.setText(label.getAsString());
                holder.text_customerType.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 if data is null, empty, or its first row's vipcode is an empty string;
            // otherwise it returns the full size. For example, 3 rows with a first vipcode of ""
            // count as 0, and 3 rows with a first vipcode of "V1" count as 3.
            return data != null && data.size() > 0 && !data.get(0).getAsJsonObject().get("vipcode").getAsString().equals("") ? data.size() : 0;
        }
    }

    private void goVipDynamic(String vipcode) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }
}
