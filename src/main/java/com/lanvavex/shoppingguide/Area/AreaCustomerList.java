/*
 * Shows a list of customers fetched by one POST request: either a recent-purchase list or a
 * ranking split into three switchable tabs, chosen by the "MODE" intent extra. onCreate reads the
 * intent extras and the selected company codes from DB_Get, then runs toolbarInit, toggleInit and
 * dataInit in that order. dataInit's response handler stores up to three JsonArray fields and
 * hands one to listInit, which feeds the shared ItemAdapter and shows or hides the empty-state
 * text. Tab clicks in toggleMode only recolour the tabs and re-feed an already stored array,
 * without a new request; tapping a row opens CustomerDynamic for that row's code.
 */
package com.lanvavex.shoppingguide.Area;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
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
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class AreaCustomerList extends AppCompatActivity {
    /**
     * These values serve both as the possible MODE values and as indexes into the tab list built
     * in toggleMode, so the order 0, 1, 2 must match mode1, mode2, mode3.
     */
    private static final int MODE1 = 0;
    private static final int MODE2 = 1;
    private static final int MODE3 = 2;
    /**
     * Read from the intent with default 0. Only MODE1 is tested explicitly, so any other value
     * behaves as the ranking view.
     */
    private int MODE;
    private String url;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private String deptcode, clientcode, clientoperaterid;
    private String CODE, TYPE;
    private TextView title;
    private ImageView back;
    private LinearLayout mode;
    private TextView mode1, mode2, mode3;
    private AVLoadingIndicatorView indicator;
    /**
     * Filled only in onSuccess and null until a successful response. A tab tap before that passes
     * null to listInit, which shows the no-data text.
     */
    private JsonArray mode1Json, mode2Json, mode3Json;
    private TextView nodata;
    private RecyclerView list;
    /**
     * Created at field initialisation, but its bind code reads the outer MODE at bind time, after
     * onCreate has set it.
     */
    private ItemAdapter adapter = new ItemAdapter();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_customerlist);
        // Registers this activity with SysApplication; onDestroy removes it again.
        SysApplication.getInstance().addActivity(this);

        MODE = getIntent().getIntExtra("MODE", 0);
        CODE = getIntent().getStringExtra("CODE");
        TYPE = getIntent().getStringExtra("TYPE");
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        mode = (LinearLayout) findViewById(R.id.mode);
        mode1 = (TextView) findViewById(R.id.mode1);
        mode2 = (TextView) findViewById(R.id.mode2);
        mode3 = (TextView) findViewById(R.id.mode3);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.nodata);
        list = (RecyclerView) findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);

        // These codes must be read before dataInit, which copies them into the request parameters.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        toolbarInit();
        toggleInit();
        dataInit();
    }

    private void toolbarInit() {
        // The recent mode gets a "recent consumption" title; every other mode gets the ranking
        // title.
        title.setText(MODE == MODE1 ? "最近消费" : "消费排行");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void toggleInit() {
        // The tab strip is hidden in recent mode, because that mode fills only mode1Json.
        mode.setVisibility(MODE == MODE1 ? View.GONE : View.VISIBLE);
        mode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMode(MODE1);
            }
        });
        mode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMode(MODE2);
            }
        });
        mode3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMode(MODE3);
            }
        });
    }

    /**
     * Highlights the tab whose index equals which and greys the rest, then shows that tab's stored
     * array. For example, which = 1 gives mode2 accent text on white, greys mode1 and mode3, and
     * calls listInit(mode2Json).
     */
    private void toggleMode(int which) {
        ArrayList<TextView> mode_views = new ArrayList<>();
        mode_views.add(mode1);
        mode_views.add(mode2);
        mode_views.add(mode3);
        for (int i = 0; i < mode_views.size(); i++) {
            TextView view = mode_views.get(i);
            view.setTextColor(i == which ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.grey_600));
            view.setBackgroundColor(i == which ? getResources().getColor(R.color.white) : getResources().getColor(R.color.grey_300));
        }
        switch (which) {
            case MODE1:
                listInit(mode1Json);
                break;
            case MODE2:
                listInit(mode2Json);
                break;
            case MODE3:
                listInit(mode3Json);
                break;
        }
    }

    private void dataInit() {
        // One endpoint serves the recent list and the other serves the ranking; both get the same
        // parameters.
        url = MODE == MODE1 ? API.GET_DC_RECENT_SALE : API.GET_DC_RANKING_SALE;

        // Starts from the shared common parameters and adds the company codes plus the TYPE and
        // CODE extras.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", TYPE);
        params.put("code", CODE);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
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
                // Only a Ret_flag of "1" is parsed. Any other value is routed to onFailure(null),
                // so the list clears and the no-data text appears.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // Recent mode reads a single array. The ranking mode reads three, one per tab,
                    // from three separate keys.
                    if (MODE == MODE1) {
                        mode1Json = object.get("dcvip_msg").getAsJsonArray();
                    } else {
                        mode1Json = object.get("dcvipmoth_msg").getAsJsonArray();
                        mode2Json = object.get("dcvip3moth_msg").getAsJsonArray();
                        mode3Json = object.get("dcviptotal_msg").getAsJsonArray();
                    }
                    // The first array is shown after every successful load. The tab highlight is
                    // not reset here.
                    listInit(mode1Json);
                } else {
                    // A null Throwable is passed on to the superclass handler.
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Passing null empties the adapter and shows the no-data text.
                listInit(null);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout value is 20000 milliseconds.
        client.setTimeout(20000);
        client.post(url, params, handler);
    }

    private void listInit(JsonArray data) {
        adapter.setData(data);
        // "[{}]" counts as empty, as in getItemCount, so the no-data text appears exactly when the
        // adapter reports zero rows.
        nodata.setVisibility(data == null || data.toString().equals("[{}]") ? View.VISIBLE : View.GONE);
    }

    private void goVipDynamic(String vipcode) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout root;
        private ImageView image;
        private TextView name;
        private TextView level;
        private TextView num;
        private TextView extra;

        /**
         * Looks up the row's child views once, so binding does not search the layout again.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            level = (TextView) itemView.findViewById(R.id.level);
            num = (TextView) itemView.findViewById(R.id.num);
            extra = (TextView) itemView.findViewById(R.id.extra);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private JsonArray data;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false, because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(AreaCustomerList.this).inflate(R.layout.area_customerlist_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Declared final so that the click listener below can read this row's code.
            final JsonObject temp = data.get(position).getAsJsonObject();
            U.displayAvatar(holder.image, temp.get("phoneimage").getAsString());
            holder.name.setText(D.decode(temp.get("username").getAsString()));
            holder.level.setText(temp.get("paraconnent").getAsString());
            holder.num.setText("¥ " + temp.get("totalmoney").getAsString());
            // The input date is shown only in recent mode. In the ranking modes the extra view is
            // cleared and hidden.
            holder.extra.setText(MODE == MODE1 ? temp.get("inputdate").getAsString() : "");
            holder.extra.setVisibility(MODE == MODE1 ? View.VISIBLE : View.GONE);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goVipDynamic(temp.get("code").getAsString());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array gives 0 rows, and the single-empty-object array "[{}]" also gives 0,
            // not 1. Without that check, binding would look up keys on an object that has none.
            return (data == null) ? 0 : (data.toString().equals("[{}]") ? 0 : data.size());
        }

        public void setData(JsonArray data) {
            this.data = data;
            // Refreshes the whole list, because the new array can differ completely from the old
            // one.
            notifyDataSetChanged();
        }
    }
}
