/*
 * Lets the user pick a store or a shopping guide from a server-provided list and hands the chosen
 * entry back to the calling activity. On creation it reads the TYPE extra and the stored company
 * selection, sets up the list, toolbar and search overlay, then posts one query for the current
 * day. A successful response fills the shared data array, which feeds both the on-screen list and
 * the search suggestions. Tapping a row or picking a suggestion returns that element's JSON text
 * under "DATA" with RESULT_OK and closes the screen. Rejected responses and network errors both
 * end in one dialog that offers retry or exit.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 用于查询指定门店或导购
 */

public class SearchSomething extends AppCompatActivity {
    /**
     * Value of the TYPE extra that selects stores; any other value selects guides, which come from
     * a different response array.
     */
    private static final int TYPE_DEPT = 5;

    private SearchView searchView;
    private TextView title;
    private ImageView back;
    private ImageView search;
    private AVLoadingIndicatorView indicator;
    private RecyclerView list;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    private SearchAdapter searchAdapter;

    /**
     * Set from the intent before any view setup, because the title, the search hint and the choice
     * of response array all read it.
     */
    private int type;
    /**
     * These three codes are read once in initView and sent with every request, including retries.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    /**
     * Built with the field so initView can attach it before any response arrives; it reports zero
     * rows until setData runs.
     */
    private ItemAdapter adapter = new ItemAdapter();
    /**
     * Shared by the response handler, searchDataInit and findItemPosition; it stays null until the
     * first successful response.
     */
    private JsonArray data;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the app-wide activity registry that onCreate joined.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_viewallrange);
        SysApplication.getInstance().addActivity(this);
        // The same instance is passed as both start and end, so the query covers a single day.
        final Calendar date_day = Calendar.getInstance();
        getIntentData();
        initView();
        toolbarInit();
        searchViewInit();
        dataInit(date_day, date_day, 1); //默认请求当日数据
    }

    private void getIntentData() {
        // If the extra is missing, the screen falls back to the store list.
        type = getIntent().getIntExtra("TYPE", TYPE_DEPT);
    }

    private void initView() {
        searchView = (SearchView) findViewById(R.id.search);
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        search = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list = (RecyclerView) findViewById(R.id.list);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);
    }

    /**
     * Each call builds new params, a new handler and a new client, so a retry sends a fresh
     * request with the same query type.
     */
    private void dataInit(final Calendar date_day, final Calendar date_day1, final int querytype) {
        params = D.getCommonParams(getApplicationContext());

                params.put("deptcode", deptcode);
                params.put("clientcode", clientcode);
                params.put("clientoperaterid", clientoperaterid);
                params.put("type", querytype + ""); //type为1
                // Both dates go out as zero-padded eight-digit year, month, day strings.
                params.put("begdate", new SimpleDateFormat("yyyyMMdd").format(date_day.getTime()));
                params.put("enddate", new SimpleDateFormat("yyyyMMdd").format(date_day1.getTime()));
                params.put("area", "全部店铺");

        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after either outcome, so the loading indicator is hidden on success and on
                // failure.
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Any Ret_flag other than "1" counts as a rejection, and the else branch sends the
                // server's message into onFailure so both kinds of error share the retry dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    if (type == TYPE_DEPT) {
                        data = object.get("dcdept_msg").getAsJsonArray(); //总店铺数据
                    } else {
                        data = object.get("dcoper_msg").getAsJsonArray(); //本店导购数据
                    }
                    // Suggestions are rebuilt before the list refreshes; both read the array just
                    // assigned.
                    searchDataInit();
                    adapter.setData(data);
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(SearchSomething.this);
                alert.setCancelable(false);
                // Falls back to a fixed message when the throwable carries none.
                alert.setMessage(error.getMessage() == null ? "The target server failed to respond." : error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dataInit(date_day, date_day, querytype);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                // A response can arrive after the user has left, so the dialog is only shown while
                // the activity is not finishing.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 1000 * 60 ms gives a 60-second timeout.
        client.setTimeout(1000 * 60);
        client.post(API.GET_DC_GROUP_HOME, params, handler);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search overlay and only leaves the screen when none is open.
        if (searchView.isSearchOpen()) {
            searchView.close(true);
        } else {
            super.onBackPressed();
        }
    }

    private void searchViewInit() {
        searchView.setVersion(1001);
        searchView.setTheme(3000);
        searchView.setVoice(false);
        searchView.setHint(type == TYPE_DEPT ? "搜索店铺" : "搜索导购");
    }

    /**
     * Every element except an empty object must carry a string "name"; the loop throws otherwise.
     */
    private void searchDataInit() {
        ArrayList<SearchItem> searchItems = new ArrayList<>();
        for (JsonElement element : data) {
            // Skips empty objects, so a response of [{}] yields no suggestion instead of failing
            // on the missing "name".
            if (element.getAsJsonObject().entrySet().isEmpty()) continue;
            searchItems.add(new SearchItem(element.getAsJsonObject().get("name").getAsString()));
        }
        searchAdapter = new SearchAdapter(this, searchItems);
        searchAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                TextView result = (TextView) view.findViewById(R.id.textView_item_text);
                // The chosen suggestion is matched back to data by its displayed text, not by its
                // position.
                findItemPosition(result.getText().toString());
                // Runs whether or not a match was found; on a match, finish has already been
                // requested.
                searchView.close(true);
            }
        });
        searchView.setAdapter(searchAdapter);
    }

    /**
     * Scans linearly and keeps the first element whose name equals the text, so with duplicate
     * names the earliest one wins; with no match, no result is set and the screen stays open.
     */
    private void findItemPosition(String name) {
        int pos = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getAsJsonObject().get("name").getAsString().equals(name)) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            Intent intent = new Intent();
            // Returns the element as JSON text under "DATA", in the same format as a tap on a list
            // row.
            intent.putExtra("DATA", String.valueOf(data.get(pos).getAsJsonObject()));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void toolbarInit() {
        title.setText(type == TYPE_DEPT ? "切换店铺" : "切换导购");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        search.setVisibility(View.VISIBLE);
        search.setImageResource(R.drawable.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.open(true);
            }
        });
    }

    /**
     * Renders rows from its own reference to the response array, which setData assigns.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private JsonArray data;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchSomething.this).inflate(R.layout.area_myshop_range_item,
                    parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Each element must carry "pm", "name", "salemoney" and "discount", because all four
            // are read even though only the name is shown.
            final JsonObject temp = data.get(position).getAsJsonObject();
            int range = temp.get("pm").getAsInt();
            String name = temp.get("name").getAsString();
            double achieve = temp.get("salemoney").getAsDouble();
            double discount = temp.get("discount").getAsDouble();

            holder.range.setText(range + "");
            holder.name.setText(name);
            holder.achieve.setText(achieve + "");
            holder.discount.setText(discount + "");

            // Tapping a row returns that row's object and closes the screen.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("DATA", String.valueOf(temp));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports zero rows before any response and when the array is exactly one empty
            // object.
            return (data == null || data.toString().equals("[{}]")) ? 0 : data.size();
        }

        public void setData(JsonArray data) {
            this.data = data;
            // Refreshes every row because the whole array is replaced.
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once per inflated row and hides every field except the name.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private TextView range;
        private TextView name;
        private TextView achieve;
        private TextView discount;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            range = (TextView) itemView.findViewById(R.id.range);
            name = (TextView) itemView.findViewById(R.id.name);
            achieve = (TextView) itemView.findViewById(R.id.achieve);
            discount = (TextView) itemView.findViewById(R.id.discount);

            //只显示名称
            range.setVisibility(View.GONE);
            achieve.setVisibility(View.GONE);
            discount.setVisibility(View.GONE);
        }
    }
}
