/*
 * Shows stock for the code and type passed in by intent as a three-level list: styles, then
 * colours within each style, then sizes within each colour. onCreate reads company identifiers
 * from DB_Get and the CODE, TYPE and SORT extras, then dataInit posts them and hands the
 * dccommodity_msg array to MainAdapter. Each MainAdapter row builds a SubAdapter, and each
 * SubAdapter row builds a FinalAdapter. A submitted query opens StockSearch with request code 100,
 * and the warecode it returns is posted again as the sort value. Tapping a size row opens CRM with
 * that row's style, colour, size and quantity.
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
import com.lapism.searchview.SearchView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class Stock extends AppCompatActivity {

    private SearchView searchView;
    private TextView title;
    private ImageView back;
    private ImageView search;
    private AVLoadingIndicatorView indicator;
    /**
     * One divider instance is added to the outer list and to every nested list built in SubAdapter
     * and MainAdapter.
     */
    private RecyclerView.ItemDecoration decoration;
    private RecyclerView list;
    /**
     * Created with the field so onCreate can attach it before any data exists; its data stays null
     * until the first response, which makes its count 0.
     */
    private MainAdapter adapter = new MainAdapter();

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    /**
     * Read once in onCreate from the SelectedCompanyInfo store and put into every request dataInit
     * sends.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    /**
     * Taken from the CODE, TYPE and SORT extras; code and type go into every request and are
     * forwarded to CRM, while sort only feeds the first request.
     */
    private String code;
    private String type;
    private String sort;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the addActivity call made in onCreate.
        SysApplication.getInstance().removeActivity(Stock.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.area_stock);
        SysApplication.getInstance().addActivity(Stock.this);

        searchView = (SearchView) findViewById(R.id.searchView);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        search = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        decoration = new HorizontalDividerItemDecoration
                .Builder(Stock.this)
                .colorResId(R.color.grey_200)
                .sizeResId(R.dimen.dividersize)
                .build();

        list = (RecyclerView) findViewById(R.id.list);
        // The list needs a layout manager before it can lay out any row.
        list.setLayoutManager(new LinearLayoutManager(Stock.this));
        list.addItemDecoration(decoration);
        list.setAdapter(adapter);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        code = getIntent().getStringExtra("CODE");
        type = getIntent().getStringExtra("TYPE");
        sort = getIntent().getStringExtra("SORT");

        // Views are bound above first, because these calls and the handler built in dataInit all
        // touch them.
        toolbarInit();
        searchInit();

        dataInit(sort);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return for request code 100, set in goSearch, reloads; a search left
        // with the back button returns RESULT_CANCELED and keeps the current list.
        if (resultCode == RESULT_OK && requestCode == 100) {
            String warecode = data.getStringExtra("warecode");
            // The chosen warecode is sent as the sort parameter, and a retry of this request
            // resends the same warecode; code and type stay unchanged.
            dataInit(warecode);
        }
    }

    private void toolbarInit() {
        title.setText("库存查询");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        search.setVisibility(View.VISIBLE);
        search.setImageResource(R.drawable.search);
        // The search icon only opens the overlay; the query is handled by the listener set in
        // searchInit.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.open(true);
            }
        });
    }

    private void searchInit() {
        searchView.setVersion(1001);
        searchView.setTheme(3000);
        searchView.setVoice(false);
        searchView.setHint("请输入商品款号");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The overlay is closed before StockSearch starts, so it is already shut when the
                // user comes back; text changes while typing are ignored.
                searchView.close(true);
                goSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Each call builds new params, a new handler and a new client, so a retry from the error
     * dialog repeats the same request from scratch; the sort parameter shadows the field of the
     * same name.
     */
    private void dataInit(final String sort) {
        params = D.getCommonParams(Stock.this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("code", code);
        params.put("type", type);
        params.put("sort", sort);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // While a request runs, the spinner replaces the list; onFinish swaps them back.
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success; any other value is sent to onFailure, so server
                // errors and network errors end in the same dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The whole body is parsed here because the item array is needed, not just one
                    // key.
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);
                    listInit(temp.get("dccommodity_msg").getAsJsonArray());
                } else {
                    // The Ret_msg value, passed through D.decode, becomes the dialog text.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                AlertDialog.Builder alert = new AlertDialog.Builder(Stock.this);
                // The dialog cannot be dismissed, so the user must choose: the positive button
                // finishes the activity and the negative one resends the request with the same
                // sort value.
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
                        dataInit(sort);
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
        client.post(API.GET_DC_COMMODITY_STOCK, params, handler);
    }

    private void listInit(JsonArray data) {
        // Replaces the whole style list; there is no paging or merging with earlier results.
        adapter.setData(data);
    }

    /**
     * warename receives the specification string from MainAdapter, and amount can be negative, as
     * FinalAdapter colours it.
     */
    private void goCRM(String warecode, String warename, String colorcode, String colorname,
        String size, int amount) {
        Intent intent = new Intent(Stock.this, CRM.class);
        intent.putExtra("code", code);
        intent.putExtra("type", type);
        intent.putExtra("warecode", warecode);
        intent.putExtra("warename", warename);
        intent.putExtra("colorcode", colorcode);
        intent.putExtra("colorname", colorname);
        intent.putExtra("size", size);
        intent.putExtra("amount", amount);
        startActivity(intent);
    }

    private void goSearch(String query) {
        Intent intent = new Intent(Stock.this, StockSearch.class);
        intent.putExtra("query", query);
        startActivityForResult(intent, 100);
    }

    private class FinalViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView amount;
        private LinearLayout root;

        private FinalViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            amount = (TextView) itemView.findViewById(R.id.amount);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            // Each holder opts out of reuse, so its nested list and adapter are not handed to
            // another position.
            setIsRecyclable(false);
        }
    }

    /**
     * One row per size within one colour; it keeps the style and colour only so a click can pass
     * them to goCRM.
     */
    private class FinalAdapter extends RecyclerView.Adapter<FinalViewHolder> {
        private String warecode;
        private String warename;
        private String colorcode;
        private String colorname;
        private JsonArray data;

        private FinalAdapter(String warecode, String warename, String colorcode, String colorname,
            JsonArray data) {
            this.warecode = warecode;
            this.warename = warename;
            this.colorcode = colorcode;
            this.colorname = colorname;
            this.data = data;
        }

        @Override
        public FinalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Stock.this).inflate(R.layout.area_stock_item_final,
                parent, false);
            FinalViewHolder holder = new FinalViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(FinalViewHolder holder, int position) {
            // Each element must hold a string size and an integer num, or the getters throw.
            JsonObject temp = data.get(position).getAsJsonObject();
            final String name = temp.get("size").getAsString();
            final int amount = temp.get("num").getAsInt();

            holder.name.setText(name);
            holder.amount.setText("数量：" + amount);
            // A num of 3 is shown in grey, while a num of -1 is shown in red.
            holder.amount.setTextColor(
                amount >= 0 ? getResources().getColor(R.color.grey_600) : getResources().getColor(
                    R.color.red_500));

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goCRM(warecode, warename, colorcode, colorname, name, amount);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array and an array holding exactly one empty object ("[{}]") both count as
            // zero rows; [{"size":"M","num":2}] counts as one.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }
    }

    private class SubViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView amount;
        private RecyclerView list;

        private SubViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            amount = (TextView) itemView.findViewById(R.id.amount);
            list = (RecyclerView) itemView.findViewById(R.id.list);
            setIsRecyclable(false);
        }
    }

    /**
     * One row per colour within a style, showing the colour's total num above a nested list of its
     * sizes.
     */
    private class SubAdapter extends RecyclerView.Adapter<SubViewHolder> {
        private String warecode;
        private String warename;
        private JsonArray data;

        private SubAdapter(String warecode, String warename, JsonArray data) {
            this.warecode = warecode;
            this.warename = warename;
            this.data = data;
        }

        @Override
        public SubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Stock.this).inflate(R.layout.area_stock_item_sub, parent,
                false);
            SubViewHolder holder = new SubViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(SubViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String id = temp.get("colorcode").getAsString();
            // The name is decoded once here and used both for display and, through FinalAdapter,
            // for CRM.
            String name = D.decode(temp.get("colorname").getAsString());
            int amount = temp.get("num").getAsInt();

            holder.name.setText(name);
            holder.amount.setText("共" + amount + "件");

            // Every bind gives the nested list its own layout manager and a new FinalAdapter over
            // this colour's size array.
            holder.list.setLayoutManager(new LinearLayoutManager(Stock.this));
            holder.list.addItemDecoration(decoration);
            holder.list.setAdapter(new FinalAdapter(warecode, warename, id, name, temp.get("size")
                .getAsJsonArray()));
        }

        @Override
        public int getItemCount() {
            // Same emptiness rule as FinalAdapter: null or a single empty object means no rows.
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }
    }

    private class MainViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private RecyclerView list;

        private MainViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            list = (RecyclerView) itemView.findViewById(R.id.list);
            setIsRecyclable(false);
        }
    }

    /**
     * Top level: one row per style from dccommodity_msg, each holding a nested colour list.
     */
    private class MainAdapter extends RecyclerView.Adapter<MainViewHolder> {
        private JsonArray data;

        @Override
        public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Stock.this).inflate(R.layout.area_stock_item_main,
                parent, false);
            MainViewHolder holder = new MainViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(MainViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String id = temp.get("warecode").getAsString();
            // The prefixed label is only for display; the raw specification is what SubAdapter
            // receives as warename.
            String name = "款号[" + temp.get("specification").getAsString() + "]";

            holder.name.setText(name);
            holder.list.setLayoutManager(new LinearLayoutManager(Stock.this));
            holder.list.addItemDecoration(decoration);
            // Here colorcode holds an array of colour objects rather than a single code.
            holder.list
                .setAdapter(new SubAdapter(id, temp.get("specification").getAsString(), temp.get(
                    "colorcode").getAsJsonArray()));
        }

        @Override
        public int getItemCount() {
            return data != null && !data.toString().equals("[{}]") ? data.size() : 0;
        }

        public void setData(JsonArray data) {
            this.data = data;
            // Notifies the whole set as changed, so every visible style row is rebound and its
            // nested adapters are rebuilt.
            notifyDataSetChanged();
        }
    }
}
