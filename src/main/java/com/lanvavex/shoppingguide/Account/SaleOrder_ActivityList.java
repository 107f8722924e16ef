/*
 * Shows the promotional activities passed in the "DATA" extra, together with the order's products
 * ("PRODUCT") and a VIP card id. Picking an activity posts the original products to
 * API.GET_ACTIVE_MSG, each field encoded as one "|"-separated string. On a success flag, the
 * per-product values in the response replace code, cashprice, discount and amount in copies of the
 * product maps, and the returned gift list goes to SaleOrder_ActivityList_Gift, which is started
 * for a result. When that screen returns OK, the adjusted products, the chosen gifts, the activity
 * id and the activity name go back to this screen's caller. The toolbar swap icon instead returns
 * the untouched original products with no gifts. productsList is rebuilt from productsList_ori
 * before every request, so repeated choices never stack earlier adjustments.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaleOrder_ActivityList extends AppCompatActivity {
    private ImageView image_goback, image_clear;
    private TextView text_title;
    private RecyclerView list;

    private ProgressDialog progress;

    /**
     * Activities to list. Each element is read for "subname", which is passed through D.decode,
     * and "subid".
     */
    private JsonArray activityList;
    private String vipcardid;
    /**
     * Set when a row is tapped, before the request is sent, so it holds the most recently tapped
     * activity even if that request later fails.
     */
    private String actname;
    /**
     * Only assigned in onSuccess after makeProductsList has launched the gift screen, so it is set
     * by the time onActivityResult reads it.
     */
    private String actid;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    private List<Map<String, Object>> productsList;
    /**
     * The product maps as received from the caller. They are never modified, so both the cancel
     * path and every new request can start again from them.
     */
    private List<Map<String, Object>> productsList_ori;
    private List<Map<String, Object>> giftsList;

    private ListAdapter adapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleorder_activitylist);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_clear = (ImageView) findViewById(R.id.action_pos1);
        list = (RecyclerView)findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());

        // The cast assumes the "DATA" extra parses to a JSON array; an object or plain value would
        // throw here.
        activityList = (JsonArray) new JsonParser().parse(getIntent().getStringExtra("DATA"));
        productsList_ori = (List<Map<String, Object>>) getIntent().getSerializableExtra("PRODUCT");
        // This is a new list holding the same maps as productsList_ori. makeProductsList puts
        // copies of the maps into productsList, so productsList_ori keeps the original values.
        productsList = new ArrayList<>();
        productsList.addAll(productsList_ori);

        // Company codes come from the stored SelectedCompanyInfo table and are sent with every
        // activity request. The key "ClienCode" is used as it is spelled.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        vipcardid = getIntent().getStringExtra("VIPCARDID");

        // Not cancelable; it is shown in onStart and dismissed in onFinish of each request, so the
        // user cannot tap another activity while one is running.
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在计算商品价格...");

        toolbarInit();
        listInit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the startActivityForResult call in makeProductsList. If the gift
        // screen is cancelled, this screen stays open and sets no result.
        if (resultCode == RESULT_OK && requestCode == 0) {
            giftsList = (List<Map<String, Object>>) data.getSerializableExtra("DATA");

            Intent intent = new Intent();
            // productsList here is the list adjusted by the last successful response, not the
            // original products.
            intent.putExtra("PRODUCT", (Serializable) productsList);
            intent.putExtra("GIFT", (Serializable) giftsList);
            intent.putExtra("ACTID", actid);
            intent.putExtra("NAME", actname);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 初始化头部
     */
    private void toolbarInit() {
        text_title.setText("选择活动");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        image_clear.setVisibility(View.VISIBLE);
        image_clear.setImageResource(R.drawable.swap);
        image_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_ActivityList.this);
                // Not cancelable, so the dialog can only be closed with one of its two buttons.
                alert.setCancelable(false);
                alert.setMessage("您确定取消已参加的活动吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends back the original products with an empty gift list and empty id and name.
                        giftsList = new ArrayList<>();

                        Intent intent = new Intent();
                        // Uses productsList_ori, so any prices or discounts applied by an earlier
                        // request are dropped.
                        intent.putExtra("PRODUCT", (Serializable) productsList_ori);
                        intent.putExtra("GIFT", (Serializable) giftsList);
                        intent.putExtra("ACTID", "");
                        intent.putExtra("NAME", "");

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                if (!isFinishing())
                    alert.show();
            }
        });
    }

    /**
     * 初始化列表
     */
    private void listInit(){
        adapter = new ListAdapter();
        list.setAdapter(adapter);
    }

    /**
     * 列表适配器
     */
    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorder_activitylist_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Rows follow the order of the JSON array; the chosen activity's id is captured per
            // row for the click handler.
            final JsonObject temp = activityList.get(position).getAsJsonObject();

            final String name = D.decode(temp.get("subname").getAsString());
            final String id = temp.get("subid").getAsString();

            holder.name.setText(name);

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actname = name;
                    // 向服务器请求结果
                    getResults(vipcardid, id);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the array is null or its text is exactly "[{}]", a single empty
            // object, so that payload shows an empty list instead of failing on a missing
            // "subname".
            return activityList != null && !activityList.toString().equals("[{}]") ? activityList.size() : 0;
        }
    }

    /**
     * 编码请求参数
     */
    private String[] encodeParams(List<Map<String, Object>> products) {
        // Builds four parallel strings with one entry per product, each value followed by "|". For
        // two products with codes A and B, codes becomes "A|B|" before D.endFix is applied. A
        // missing key is concatenated as the text "null".
        String codes = "";
        String prices = "";
        String discounts = "";
        String amounts = "";

        for (Map<String, Object> temp : products) {
            codes += temp.get("code") + "|";
            prices += temp.get("retailprice") + "|";
            discounts += temp.get("discount") + "|";
            amounts += temp.get("amount") + "|";
        }

        return new String[] {
            D.endFix(codes, "|"),
            D.endFix(prices, "|"),
            D.endFix(discounts, "|"),
                D.endFix(amounts, "|")
        };
    }

    private void getResults(final String vipcardid, final String activityid) {
        // A fresh copy of the original list, so index i in the response's split arrays lines up
        // with product i here.
        productsList = new ArrayList<>(productsList_ori);
        String[] encodedParams = encodeParams(productsList);

        // Params are rebuilt on every call from the original products.
        params = D.getCommonParams(getApplicationContext());

        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        params.put("vipcardid", vipcardid);
        params.put("acid", activityid);
        params.put("spenums", encodedParams[0]);
        params.put("prices", encodedParams[1]);
        params.put("dis", encodedParams[2]);
        params.put("am", encodedParams[3]);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject)parser.parse(content);
                    JsonObject attrs = object.get("Act_msg").getAsJsonArray().get(0).getAsJsonObject();
                    JsonArray gifts = object.get("giving_msg").getAsJsonArray();

                    // split takes a regex, so the pipe is escaped. Each array is indexed by
                    // product position in makeProductsList, and a shorter array would throw there.
                    String[] codes = attrs.get("spenums").getAsString().split("\\|");
                    String[] prices = attrs.get("prices").getAsString().split("\\|");
                    String[] discounts = attrs.get("dis").getAsString().split("\\|");
                    String[] amounts = attrs.get("am").getAsString().split("\\|");

                    // The activity-level "amount" from Act_msg is passed to the gift screen as
                    // "AMOUNT".
                    int amount = attrs.get("amount").getAsInt();

                    makeProductsList(codes, prices, discounts, amounts, gifts, amount);

                    actid = activityid;
                } else {
                    // A response without the success flag is routed through onFailure with a null
                    // error, so the decoded Ret_msg appears in the same retry dialog.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_ActivityList.this);
                alert.setCancelable(false);
                // A non-null Throwable's message takes priority over the response text.
                if (error != null)
                    alert.setMessage(error.getLocalizedMessage());
                else
                    alert.setMessage(content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry repeats the whole request with the same card and activity,
                        // rebuilding productsList and params from the originals.
                        getResults(vipcardid, activityid);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                if (!isFinishing())
                    alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();

                progress.dismiss();
            }
        };

        // A new client is created for every request, with the SSL socket factory from D and a
        // 20000 ms timeout.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_ACTIVE_MSG, params, handler);
    }

    private void makeProductsList(String[] codes, String[] prices, String[] discounts, String[] amounts, JsonArray gifts, int amount) {
        // Each map is copied with new HashMap before it is changed, so the maps shared with
        // productsList_ori keep their values. "cashprice" is added next to the original
        // "retailprice". For example, prices "9.9|20" gives product 0 a cashprice of 9.9 and
        // product 1 a cashprice of 20.0.
        for (int i = 0; i < productsList.size(); i++) {
            Map<String, Object> map = new HashMap<>(productsList.get(i));
            map.put("code", codes[i]);
            map.put("cashprice", Double.parseDouble(prices[i]));
            map.put("discount", Double.parseDouble(discounts[i]));
            map.put("amount", Integer.parseInt(amounts[i]));
            productsList.set(i, map);
        }

        ObjectMapper mapper = new ObjectMapper();
        // If anything in this block throws, the exception is caught and ignored, so the gift
        // screen does not open and no result is set.
        try {
            // The Gson array is turned into text and read back with Jackson as a list of maps, so
            // it can be put into the intent as a Serializable.
            List<Map<String, Object>> data = mapper.readValue(String.valueOf(gifts), List.class);

            Intent intent = new Intent(SaleOrder_ActivityList.this, SaleOrder_ActivityList_Gift.class);
            intent.putExtra("DATA", (Serializable) data);
            intent.putExtra("AMOUNT", amount);

            // Request code 0 is the one onActivityResult checks before it returns the products and
            // gifts to the caller.
            startActivityForResult(intent, 0);
        } catch (Exception e) {

        }
    }

    /**
     * 列表项目视图缓存
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private LinearLayout content;

        /**
         * Holds the row's name label and the clickable container that onBindViewHolder wires to
         * getResults.
         */
        public ListViewHolder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.name);
            content = (LinearLayout)itemView.findViewById(R.id.content);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //每次开始交互的时候，都执行此方法
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Only delegates to the superclass, so touch dispatch is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
