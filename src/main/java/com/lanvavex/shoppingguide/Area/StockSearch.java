/*
 * Looks up wares matching the query extra and lets the caller pick one. onCreate reads company
 * identifiers, then dataInit posts them with the query as str, and the ware_msg array fills
 * ItemAdapter. When exactly one ware comes back it is returned at once; otherwise tapping a row
 * returns it. makeResult sets RESULT_OK with that row's warecode and finishes, which Stock reads
 * in onActivityResult.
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

public class StockSearch extends AppCompatActivity {

    private TextView title;
    private ImageView back;
    private RecyclerView.ItemDecoration decoration;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;
    /**
     * Created with the field so it can be attached in onCreate; its data is null, and so its count
     * is 0, until the response arrives.
     */
    private ItemAdapter adapter = new ItemAdapter();

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(StockSearch.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.area_stocksearch);
        SysApplication.getInstance().addActivity(StockSearch.this);

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        decoration = new HorizontalDividerItemDecoration
                .Builder(StockSearch.this)
                .colorResId(R.color.grey_200)
                .sizeResId(R.dimen.dividersize)
                .build();
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(StockSearch.this));
        list.addItemDecoration(decoration);
        list.setAdapter(adapter);

        // Same store and keys as Stock, so both screens query with the same company identifiers.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        toolbarInit();
        dataInit();
    }

    private void toolbarInit() {
        title.setText("商品搜索");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each call builds new params, a new handler and a new client, and re-reads the query extra,
     * so a retry sends the same text again.
     */
    private void dataInit() {
        params = D.getCommonParams(StockSearch.this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("str", getIntent().getStringExtra("query"));
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success; any other value turns the Ret_msg value, passed
                // through D.decode, into a failure and the same dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);
                    listInit(temp.get("ware_msg").getAsJsonArray());
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                AlertDialog.Builder alert = new AlertDialog.Builder(StockSearch.this);
                // The dialog cannot be dismissed: the positive button finishes without a result
                // and the negative one runs dataInit again.
                alert.setCancelable(false);
                alert.setMessage(error.getMessage());
                alert.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.setNegativeButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                // Showing a dialog on an activity that is already finishing would fail, so the
                // alert is skipped then.
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_CECK_STAND_WARE, params, handler);
    }

    /**
     * The count used here follows the adapter's emptiness rule: one ware returns at once, [{}]
     * counts as 0 and leaves an empty list, and two or more wares wait for a tap.
     */
    private void listInit(JsonArray data) {
        adapter.setData(data);
        if (adapter.getItemCount() == 1) {
            makeResult(data.get(0).getAsJsonObject());
        }
    }

    /**
     * Only warecode goes back to the caller, and setResult comes before finish so the result is
     * delivered when this activity closes.
     */
    private void makeResult(JsonObject data) {
        Intent intent = new Intent();
        intent.putExtra("warecode", data.get("warecode").getAsString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Unlike the holders in Stock, these stay recyclable, which is why each bind sets the click
     * listener again for the row's current item.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;
        private TextView name;

        private ItemViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private JsonArray data;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(StockSearch.this).inflate(R.layout.area_stocksearch_item,
                parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final JsonObject temp = data.get(position).getAsJsonObject();

            // The decoded warename is the only text shown on a row.
            holder.name.setText(D.decode(temp.get("warename").getAsString()));
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured object is the bound position's item, so a tap returns that
                    // ware's warecode.
                    makeResult(temp);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array or a single empty object ("[{}]") counts as zero rows, which also stops
            // listInit from returning an empty item.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }

        public void setData(JsonArray data) {
            this.data = data;
            notifyDataSetChanged();
        }
    }
}
