/*
 * Loads a pre-sale statement for the date and type given in the intent and lists its entries.
 * onCreate reads the company codes from SelectedCompanyInfo, then getData posts them with the
 * common parameters to API.GET_PRE_SALE_LIST. A reply whose Ret_flag is "1" is decoded, its
 * PreInfo_msg array is kept in data, and only then is the adapter set. A network failure shows a
 * retry-or-exit dialog, and retry runs the whole request again. Tapping an entry opens OrderDetail
 * with that entry's prelist array.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class StatementDetail extends AppCompatActivity {

    /**
     * Set only in onSuccess just before loadContent, so the adapter, which reads this field
     * directly, never exists before it is filled.
     */
    private JsonArray data;

    private TextView text_title;
    private ImageView image_goback;

    private RecyclerView list;

    private AVLoadingIndicatorView indicator;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    /**
     * Read once in onCreate and reused by every retry.
     */
    private String deptcode,clientcode,clientoperaterid;

    @Override protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_statementdetail);
        SysApplication.getInstance().addActivity(this);

        text_title  = (TextView) findViewById(R.id.text_title);
        image_goback= (ImageView) findViewById(R.id.action_goBack);

        list  = (RecyclerView) findViewById(R.id.list);

        indicator  = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        toolbarInit();
        getData();
    }

    private void toolbarInit() {

        text_title.setText(getIntent().getStringExtra("TITLE"));

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getData() {

        // Common parameters are fetched fresh on each call, so a retry builds a new parameter set.
        params = D.getCommonParams(getApplicationContext());

        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("date",getIntent().getStringExtra("DATE"));
        params.put("type",getIntent().getStringExtra("TYPE"));

        handler = new AsyncHttpResponseHandler() {

            // The indicator covers the list while the request runs; onFinish swaps them back.
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            @Override public void onSuccess(String content) {
                super.onSuccess(content);

                // Only Ret_flag is read from the raw reply before the whole body goes through
                // D.decode; any other flag shows the no-data hint and no adapter is set.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject)parser.parse(D.decode(content));
                    data = object.get("PreInfo_msg").getAsJsonArray();
                    loadContent();

                } else {
                    findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }

            @Override public void onFailure(Throwable error) {
                super.onFailure(error);

                AlertDialog.Builder alert = new AlertDialog.Builder(StatementDetail.this);
                alert.setMessage(R.string.networkfailure);

                // Back can't dismiss this dialog, so the user must choose retry or exit.
                alert.setCancelable(false);

                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls getData again, which builds a new handler and client.
                        getData();
                    }
                });

                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels pending requests for the application context, allowing them to
                        // be interrupted, before closing.
                        client.cancelRequests(getApplicationContext(), true);
                        finish();
                    }
                });

                if (!isFinishing()) {
                    alert.show();
                }
            }
        };

        // A new client is built for each call, with a 20000 ms timeout and the SSL socket factory
        // from D.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_PRE_SALE_LIST, params, handler);
    }

    /**
     * Runs once per successful reply and binds the rows through StatementAdapter.
     */
    private void loadContent() {

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(new StatementAdapter());
    }

    /**
     * The array goes across as its JSON text under "DATA", since a Gson JsonArray can't be put in
     * an Intent directly.
     */
    private void goOrderDetailActivity(JsonArray array) {
        Intent intent = new Intent(this,OrderDetail.class);
        intent.putExtra("DATA",array.toString());
        startActivity(intent);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private class StatementViewHolder extends RecyclerView.ViewHolder {

        private TextView time,name,amount,pay;
        private RelativeLayout content;

        public StatementViewHolder(View itemView) {
            super(itemView);

            time    = (TextView) itemView.findViewById(R.id.text_time);
            name    = (TextView) itemView.findViewById(R.id.text_name);
            amount  = (TextView) itemView.findViewById(R.id.text_amount);
            pay     = (TextView) itemView.findViewById(R.id.text_pay);
            content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }

    /**
     * Reuses the saved-order row layout and reads rows straight from data.
     */
    private class StatementAdapter extends RecyclerView.Adapter<StatementViewHolder> {

        @Override public StatementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.account_savedorderlist_item, parent, false);
            return new StatementViewHolder(view);
        }

        /**
         * Example: RreMoney 0 and RrePoint 50 give "应付：50.0 积分". The empty-text branch is needed
         * because a recycled holder would otherwise keep the previous row's pay text.
         */
        @Override public void onBindViewHolder(StatementViewHolder holder, final int position) {

            final JsonObject object = data.get(position).getAsJsonObject();

            double cash = object.get("RreMoney").getAsDouble();
            double point= object.get("RrePoint").getAsDouble();

            holder.time.setText(object.get("InputDate").getAsString());
            holder.name.setText("会员：" + object.get("name").getAsString());
            holder.amount.setText("件数：" + object.get("TotalAmount").getAsString());

            // Same pay text rule as the saved-order list: cash only, points only, or both; the
            // text is cleared when both are zero.
            if (cash != 0 && point == 0) {
                holder.pay.setText("应付：¥ " + cash);
            } else if (cash == 0 && point !=0) {
                holder.pay.setText("应付：" + point + " 积分");
            } else if (cash != 0 && point != 0) {
                holder.pay.setText("应付：¥ " + cash + " + " + point + " 积分");
            } else {
                holder.pay.setText("");
            }

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Each row passes its own prelist array, captured through the final object.
                    goOrderDetailActivity(object.get("prelist").getAsJsonArray());
                }
            });
        }

        /**
         * Safe to read because the adapter is only created after data is assigned.
         */
        @Override public int getItemCount() {
            return data.size();
        }
    }
}
