/*
 * Shows one product's details from the launching intent and lets the user pick a quantity for each
 * color and size before either saving a pending order locally or handing the selection to the
 * cashier screen. The list data holds the intent's own variant at index 0; tapping "more" fetches
 * the product's other variants from the server and appends them, and the adapter shows entries
 * from index 1 on. Each quantity counter writes its amount straight into the matching map. The
 * save and cashier buttons first call canDoSomething, which builds finalData and the order totals
 * that every later save or hand-off step reads. Saving either writes a new row through a tag
 * dialog, or opens SaleOrderSaved and merges the returned product list with the current selection
 * before writing.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductInfo extends AppCompatActivity{

    // 自定义 Toolbar
    private TextView text_title;
    private ImageView image_back;

    /**
     * Company codes read from SelectedCompanyInfo in onCreate and sent with the variant request in
     * getItems.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private TextView amount;
    /**
     * Shows data from index 1 onward; the index 0 variant has its own fixed row in the layout.
     */
    private ListAdapter adapter;
    private RecyclerView list;
    /**
     * Index 0 is item0map, built from intent extras; makeData appends the fetched variants after
     * it. Every entry's "amount" is what canDoSomething reads.
     */
    private List<Map<String, Object>> data;
    /**
     * The same object sits at data index 0, so a put on this map also changes that entry.
     */
    private Map<String, Object> item0map = new HashMap<>();
    /**
     * Rebuilt by canDoSomething from entries with a nonzero amount. It holds the same map objects
     * as data, with product fields added. updateProductItem may replace entries with merged maps.
     */
    private List<Map<String, Object>> finalData;
    /**
     * Totals set by canDoSomething and used when saveOrder_1 saves a new order.
     */
    private int orderamount;
    /**
     * discount stays 1 unless onActivityResult reads another value; saveOrder_2 writes it into the
     * order info.
     */
    private double ordercash, discount = 1;
    /**
     * One map holding the operator's name and code. onActivityResult replaces it with the list
     * returned from SaleOrderSaved.
     */
    private List<Map<String, String>> guideinfo;

    /**
     * Reassigned on every getItems call, including retries from the failure dialog.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the addActivity registration made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound and data is built before the init methods run, because those methods
        // read the fields and the intent extras.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_productinfo);

        SysApplication.getInstance().addActivity(this);

        // 自定义 Toolbar
        text_title = (TextView) findViewById(R.id.text_title);
        image_back = (ImageView) findViewById(R.id.action_goBack);

        amount = (TextView) findViewById(R.id.text_amount);

        list = (RecyclerView) findViewById(R.id.list);
        adapter = new ListAdapter();

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        final RelativeLayout layout_info0 = (RelativeLayout) findViewById(R.id.layout_info0);
        RelativeLayout layout_item0 = (RelativeLayout) findViewById(R.id.layout_item0);
        layout_info0.setOnClickListener(null);
        layout_item0.setOnClickListener(null);
        item0map.put("warecode",getIntent().getStringExtra("warecode"));
        item0map.put("size",getIntent().getStringExtra("size"));
        item0map.put("colorname",getIntent().getStringExtra("colorname"));
        item0map.put("alterflag",getIntent().getStringExtra("alterflag"));
        // Stored as a Double and the counts as Integers. Later code casts them back with (double)
        // and (int).
        item0map.put("currentprice",getIntent().getDoubleExtra("currentprice",0));
        item0map.put("colorcode",getIntent().getStringExtra("colorcode"));
        item0map.put("num",getIntent().getIntExtra("num",0));
        item0map.put("num_other",getIntent().getIntExtra("num_other",0));
        // Starts at 0, so canDoSomething skips this variant until plus is tapped.
        item0map.put("amount",0);
        data = new ArrayList<>();
        // Index 0 is reserved for this variant. The adapter and getItemCount both offset by one to
        // skip it.
        data.add(0, item0map);

        String name = DB_Get.getValue("SelectedCompanyInfo", "Name");
        // The same key that onCreate already read into clientoperaterid; here it becomes
        // guideinfo's "code".
        String code = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("code", code);

        guideinfo = new ArrayList<>();
        guideinfo.add(map);

        toolbarInit();
        info0Init();
        item0Init();
        bottomInit();
    }

    /**
     * Sets the fixed title and makes the back arrow close the screen.
     */
    private void toolbarInit() {
        text_title.setText("商品详情");

        image_back.setVisibility(View.VISIBLE);
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Fills the header from intent extras. Name and style code go through D.decode before display.
     */
    private void info0Init() {
        TextView name = (TextView) findViewById(R.id.name);
        TextView code = (TextView) findViewById(R.id.code);
        TextView oldprice = (TextView) findViewById(R.id.oldprice);
        TextView curprice = (TextView) findViewById(R.id.curprice);
        final TextView more = (TextView) findViewById(R.id.more);
        ImageView image = (ImageView) findViewById(R.id.image);

        name.setText(D.decode(getIntent().getStringExtra("warename")));
        code.setText("款号：" + D.decode(getIntent().getStringExtra("specification")));
        oldprice.setText("吊牌价：¥ " + getIntent().getDoubleExtra("retailprice", 0));
        curprice.setText("折扣价：¥ " + getIntent().getDoubleExtra("currentprice", 0));
        // An empty URL skips the image load and leaves the ImageView as the layout defines it.
        if (!getIntent().getStringExtra("iamurl").equals("")) {
            Ion.with(image).load(getIntent().getStringExtra("iamurl"));
        }

        // Hiding the button stops a second fetch from here. A retry from the failure dialog still
        // calls getItems again.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getItems();
                more.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The counter text is the only place the count is kept between taps. Each tap parses it and
     * writes the new value into item0map.
     */
    private void item0Init() {
        TextView color = (TextView) findViewById(R.id.text_color);
        TextView size = (TextView) findViewById(R.id.text_size);
        TextView stock = (TextView) findViewById(R.id.text_stock);
        ImageView minus = (ImageView) findViewById(R.id.action_minus);
        ImageView plus = (ImageView) findViewById(R.id.action_plus);

        color.setText(D.decode(getIntent().getStringExtra("colorname")));
        size.setText(getIntent().getStringExtra("size"));
        // Shown as "num / num_other", for example 5 and 12 give "5 / 12".
        stock.setText(getIntent().getIntExtra("num",0) + " / " + getIntent().getIntExtra("num_other",0));
        amount.setText("0");
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At "0", minus gives -1, which fails the a >= 0 check, so nothing is stored and
                // the text stays "0". At "1" it gives 0, which is stored and turns the text grey.
                int a = Integer.parseInt(amount.getText().toString());
                a--;
                if (a >= 0) {
                    item0map.put("amount", a);
                    // Stores the same map object back at index 0; item0map is already that entry.
                    data.set(0, item0map);
                    amount.setText("" + a);
                }
                if (a == 0) {
                    amount.setTextColor(getResources().getColor(R.color.grey_600));
                }
                if (a > 0) {
                    amount.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int a = Integer.parseInt(amount.getText().toString());
                a++;
                item0map.put("amount", a);
                data.set(0, item0map);
                amount.setText(""+a);
                amount.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
    }

    /**
     * Both buttons call canDoSomething first, since finalData, orderamount and ordercash must be
     * current before saving or handing off.
     */
    private void bottomInit() {
        Button save = (Button) findViewById(R.id.action_save);
        Button cash = (Button) findViewById(R.id.action_cashier);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canDoSomething())
                    goSaveActivity();
                else
                    showNoDataAlert();
            }
        });

        cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canDoSomething())
                    goCashActivity();
                else
                    showNoDataAlert();
            }
        });
    }

    /**
     * Redraws the list after makeData appends fetched variants.
     */
    private void listInit() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks data, and for each entry with a nonzero amount adds product fields from the intent and
     * adds the entry to finalData. It returns whether the total count is above zero. For example,
     * amounts 2 and 0 at currentprice 99.0 give total 2, ordercash 198.0 and one entry in
     * finalData.
     */
    private boolean canDoSomething() {
        finalData = new ArrayList<>();
        int total = 0;
        ordercash = 0;
        for (Map<String, Object> map: data) {
            // Fetched entries have no "amount" key until a counter is tapped, so the null check
            // skips them. A stored amount must be an Integer for the cast.
            if (map.get("amount") != null && ((int)map.get("amount")) != 0) {
                total += ((int)map.get("amount"));
                // Every entry is priced at the intent's currentprice, whatever price the entry
                // itself carries.
                ordercash += ((int)map.get("amount")) * getIntent().getDoubleExtra("currentprice", 0);
                // These puts change the map inside data as well, since finalData holds the same
                // objects.
                map.put("name", getIntent().getStringExtra("warename"));
                map.put("warecode", getIntent().getStringExtra("warecode"));
                map.put("code", getIntent().getStringExtra("specification"));
                map.put("img", getIntent().getStringExtra("iamurl"));
                map.put("alterflag", getIntent().getStringExtra("alterflag"));
                map.put("cashprice", getIntent().getDoubleExtra("currentprice", 0));
                map.put("currentprice", getIntent().getDoubleExtra("currentprice", 0));
                map.put("retailprice", getIntent().getDoubleExtra("retailprice", 0));
                map.put("num_other", getIntent().getIntExtra("num_other", 0));
                finalData.add(map);
            }
        }
        orderamount = total;
        return (total > 0);
    }

    /**
     * Merges the product list returned from SaleOrderSaved into the selection built by
     * canDoSomething, then saves with totals recomputed from the merged list. Two entries match
     * when colorcode, size and warecode are all equal. A match is replaced by a new map with the
     * returned item's fields and the two amounts summed. Returned items with no match are
     * appended.
     */
    private void updateProductItem(List<Map<String, Object>> maps, int tag, String vipid, String customername, String customerimg, int orderamount, double ordercash) {
        if (finalData.size() == 0) {
            finalData.addAll(maps);
        } else {
            // Iterating a copy lets matched items be removed from maps inside the loop.
            List<Map<String, Object>> a = new ArrayList<>();
            a.addAll(maps);

            // A snapshot of finalData taken before the loop. finalData.set keeps the size, so
            // index j in the snapshot still points at the same slot in finalData.
            List<Map<String, Object>> b = new ArrayList<>();
            b.addAll(finalData);

            for (int i = 0; i < a.size(); i++) {
                Map<String, Object> x = a.get(i);
                String[] l = new String[]{(String) x.get("colorcode"), (String) x.get("size"), (String) x.get("warecode")};
                for (int j = 0; j < b.size(); j++) {
                    Map<String, Object> y = b.get(j);
                    String[] r = new String[]{(String) y.get("colorcode"), (String) y.get("size"), (String) y.get("warecode")};
                    // Arrays.equals compares element by element and treats two null fields as
                    // equal.
                    if (Arrays.equals(l, r)) {
                        Map<String, Object> z = new HashMap<>();
                        z.put("name", x.get("name"));
                        z.put("warecode", x.get("warecode"));
                        z.put("code", x.get("code"));
                        z.put("img", x.get("img"));
                        z.put("cashprice", x.get("cashprice"));
                        z.put("retailprice", x.get("retailprice"));
                        z.put("num", x.get("num"));
                        z.put("num_other", x.get("num_other"));
                        z.put("colorcode", x.get("colorcode"));
                        z.put("colorname", x.get("colorname"));
                        z.put("alterflag", x.get("alterflag"));
                        // currentprice is taken from the returned item's cashprice, not its own
                        // currentprice.
                        z.put("currentprice", x.get("cashprice"));
                        z.put("size", x.get("size"));
                        int amount = ((int) x.get("amount"));
                        // For example, a returned amount of 3 and a current amount of 2 for the
                        // same color, size and code give 5.
                        z.put("amount", amount + ((int) y.get("amount")));
                        finalData.set(j, z);
                        maps.remove(x);
                    }
                }
            }
            finalData.addAll(maps);
        }
        // Recounted from the merged list at each entry's cashprice. For example, 5 items at 99.0
        // plus 1 at 50.0 give 6 and 545.0. cashprice must be stored as a Double for the cast.
        int a = 0;
        double b = 0;
        for (Map<String, Object> map: finalData) {
            a += ((int) map.get("amount"));
            b += ((int) map.get("amount")) * (double)map.get("cashprice");
        }
        saveOrder_2(tag, vipid, customername, customerimg, a, b);
    }

    /**
     * Shown when canDoSomething finds no entry with an amount above zero.
     */
    private void showNoDataAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("您必须选择至少1件商品才能执行该操作。");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(!isFinishing())
            alert.show();
    }

    /**
     * Choice 0 creates a new order through the tag dialog. Choice 1 opens SaleOrderSaved, and its
     * result comes back in onActivityResult.
     */
    private void goSaveActivity() {
        CharSequence[] items = {"新建订单", "添加到现有订单"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    saveOrder_1();
                } else {
                    Intent intent = new Intent(ProductInfo.this, SaleOrderSaved.class);
                    // onActivityResult does not check the request code, only the result code.
                    startActivityForResult(intent,0);
                }
            }
        });
        if (!isFinishing())
            alert.show();
    }

    /**
     * Offers seven colored tags. The chosen position, 0 to 6, becomes the order's tag; "不标记" saves
     * with -1. Both paths pass the totals canDoSomething computed.
     */
    private void saveOrder_1() {
        List<Map<String,Object>> itemsList = new ArrayList<>();

        Map<String,Object> map = new HashMap<>();
        map.put("image", R.drawable.tag_0);
        map.put("text", "红色");
        itemsList.add(map);

        Map<String,Object> map1 = new HashMap<>();
        map1.put("image", R.drawable.tag_1);
        map1.put("text", "橙色");
        itemsList.add(map1);

        Map<String,Object> map2 = new HashMap<>();
        map2.put("image", R.drawable.tag_2);
        map2.put("text", "黄色");
        itemsList.add(map2);

        Map<String,Object> map3 = new HashMap<>();
        map3.put("image", R.drawable.tag_3);
        map3.put("text", "绿色");
        itemsList.add(map3);

        Map<String,Object> map4 = new HashMap<>();
        map4.put("image", R.drawable.tag_4);
        map4.put("text", "蓝色");
        itemsList.add(map4);

        Map<String,Object> map5 = new HashMap<>();
        map5.put("image", R.drawable.tag_5);
        map5.put("text", "紫色");
        itemsList.add(map5);

        Map<String,Object> map6 = new HashMap<>();
        map6.put("image", R.drawable.tag_6);
        map6.put("text", "灰色");
        itemsList.add(map6);

        SimpleAdapter itemsAdapter = new SimpleAdapter(this, itemsList, R.layout.color_item,
                new String[]{"image", "text"}, new int[]{R.id.image, R.id.text});

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through a tag choice or the "不标记" button.
        alert.setCancelable(false);
        alert.setTitle("选择一个标签方便记忆...");
        // -1 means no item is preselected.
        alert.setSingleChoiceItems(itemsAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveOrder_2(which, "", "", "", orderamount, ordercash);
            }
        });
        alert.setNegativeButton("不标记", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveOrder_2(-1, "", "", "", orderamount, ordercash);
            }
        });

        if (!isFinishing())
            alert.show();
    }

    /**
     * Serializes the order info, guideinfo and finalData to JSON strings with Jackson and inserts
     * them as one row into SaleOrderSavedList, stamped with the same time as the order info. The
     * success dialog's OK button closes the screen. If serialization throws, the stack trace is
     * printed, no row is written and no dialog appears.
     */
    private void saveOrder_2(int tag, String vipid, String customername, String customerimg, int orderamount, double ordercash) {
        // Taken once, so the order info and the row's time column hold the same value.
        final String time = D.getCurrentTime();

        Map<String,Object> orderinfo = new HashMap<>();
        orderinfo.put("time", time);
        orderinfo.put("vipid", vipid);
        orderinfo.put("tag", tag);
        orderinfo.put("customername", customername);
        orderinfo.put("customerimg", customerimg);
        orderinfo.put("orderamount", orderamount);
        orderinfo.put("ordercash", ordercash);
        orderinfo.put("discount", discount);

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            String orderinfostr = objectMapper.writeValueAsString(orderinfo);
            String guideinfostr = objectMapper.writeValueAsString(guideinfo);
            String productinfostr = objectMapper.writeValueAsString(finalData);

            ContentValues contentValues = new ContentValues();
            contentValues.put("orderinfo", orderinfostr);
            contentValues.put("guideinfo", guideinfostr);
            contentValues.put("productinfo", productinfostr);
            contentValues.put("time", time);

            DB_Insert.insertValue("SaleOrderSavedList", contentValues);

            AlertDialog.Builder alert = new AlertDialog.Builder(ProductInfo.this);
            alert.setCancelable(false);
            alert.setMessage("挂单成功！");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            if (!isFinishing())
                alert.show();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes finalData to Cashier and closes this screen. The Serializable cast works because
     * canDoSomething builds finalData as an ArrayList of HashMaps.
     */
    private void goCashActivity() {
        Intent intent = new Intent(this, Cashier.class);
        intent.putExtra("DATA", (Serializable) finalData);
        startActivity(intent);
        finish();
    }


    /**
     * Posts the company codes and warecode to the all-colors-and-sizes endpoint. The progress
     * dialog is shown in onStart and dismissed in onFinish, which covers both the success and the
     * failure path.
     */
    private void getItems() {
        final ProgressDialog progress = new ProgressDialog(ProductInfo.this);
        progress.setCancelable(false);
        progress.setMessage("正在获取商品数据...");

        // Starts from the shared common parameters and adds the company and product fields.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("warecode", getIntent().getStringExtra("warecode"));

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success; any other value goes through onFailure with the
                // decoded Ret_msg.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    makeData(object.get("ware_msg").getAsJsonArray());
                } else {
                    // Called with a null throwable so that onFailure shows the server's message
                    // text.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(ProductInfo.this);
                alert.setCancelable(false);
                if (e != null)
                    alert.setMessage(e.getLocalizedMessage());
                else
                    alert.setMessage(content);
                // Retry calls getItems again, which builds fresh params, a new handler and a new
                // client.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getItems();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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

        client = new AsyncHttpClient();
        // The timeout is 20000 ms, that is 20 seconds.
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_WARE_ALL_COLOR_SIZE, params, handler);
    }

    /**
     * Turns the Gson array into a JSON string and reads it back with Jackson as a list of maps. It
     * then hides the fixed index 0 row and appends the variants. If parsing throws, nothing is
     * hidden or appended, but the list is still refreshed.
     */
    private void makeData(JsonArray datas) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Read with the raw List class, so Jackson produces its default types: maps, strings,
            // Integers or Longs, and Doubles.
            List<Map<String, Object>> list = objectMapper.readValue(datas.toString(), List.class);
            ((RelativeLayout) findViewById(R.id.layout_item0)).setVisibility(View.GONE);
            item0map.put("amount", 0);
            // The fetched entries are appended after index 0. The index 0 entry stays in data with
            // its amount reset to 0, so its hidden row no longer counts in canDoSomething.
            data.addAll(list);
        } catch (IOException e) {

        }
        listInit();
    }

    /**
     * Handles the result from SaleOrderSaved. It takes the customer, tag, discount, product list
     * and guide info, then merges and saves through updateProductItem. A result code other than
     * RESULT_OK does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            String avatar = data.getStringExtra("avatar");
            String vipid = data.getStringExtra("vipid");
            // Kept in the field so saveOrder_2 writes it into the order info.
            discount = data.getDoubleExtra("discount", 1);
            int tag = data.getIntExtra("tag", 0);
            int amount = data.getIntExtra("amount", 0);
            // Read as an int extra and widened to double.
            double price = data.getIntExtra("price", 0);
            // Unchecked cast; the extra must hold a list of string-keyed maps.
            List<Map<String, Object>> productinfo = (List<Map<String, Object>>) data.getSerializableExtra("productinfo");
            // Replaced before updateProductItem saves, so the row written uses the returned guide
            // info.
            guideinfo = (List<Map<String, String>>) data.getSerializableExtra("guideinfo");
            updateProductItem(productinfo, tag, vipid, name, avatar, amount, price);
        }
    }


    //Adapter && ViewHolder

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        /**
         * Inflates each row with the application context; the holder then binds its views.
         */
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_choosecolorandsize_item, parent, false);
            ListViewHolder holder = new ListViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ListViewHolder holder, final int position) {
            // Row 0 shows data index 1, because index 0 has its own fixed row. temp is the map
            // object itself, so counter taps change data directly.
            final Map<String, Object> temp = data.get(position + 1);
            holder.text_color.setText(D.decode((String) temp.get("colorname")));
            holder.text_size.setText((String) temp.get("size"));
            // Shown as "num / num_other", the same as the fixed index 0 row.
            holder.text_stock.setText(temp.get("num") + " / " + temp.get("num_other"));
            holder.action_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onBind never sets text_amount, so the counter starts from the layout's text
                    // and each tap parses what is shown.
                    int a = Integer.parseInt(holder.text_amount.getText().toString());
                    a--;
                    // Works like the fixed row's minus: at 0 it stores nothing and leaves the text
                    // and color unchanged.
                    if (a >= 0) {
                        temp.put("amount", a);
                        data.set(position + 1, temp);
                        holder.text_amount.setText("" + a);
                    }
                    if (a == 0) {
                        holder.text_amount.setTextColor(getResources().getColor(R.color.grey_600));
                    }
                    if (a > 0) {
                        holder.text_amount.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                }
            });
            holder.action_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int a = Integer.parseInt(holder.text_amount.getText().toString());
                    a++;
                    temp.put("amount", a);
                    data.set(position + 1, temp);
                    holder.text_amount.setText("" + a);
                    holder.text_amount.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            });
        }

        @Override
        public int getItemCount() {
            // One less than data's size, because index 0 is not part of the list. Before makeData
            // runs, data holds only index 0, so the count is 0.
            return (data == null) ? 0 : data.size() - 1;
        }
    }

    /**
     * Binds a row's views and makes the stock text and its hint visible.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder{
        private TextView text_color,text_size,text_amount,text_stock;
        private ImageView hint_stock,action_minus,action_plus;
        private RelativeLayout layout_content;

        public ListViewHolder(View itemView) {
            super(itemView);

            text_color = (TextView) itemView.findViewById(R.id.text_color);
            text_size = (TextView) itemView.findViewById(R.id.text_size);
            text_amount = (TextView) itemView.findViewById(R.id.text_amount);
            text_stock = (TextView) itemView.findViewById(R.id.text_num);
            text_stock.setVisibility(View.VISIBLE);
            hint_stock = (ImageView) itemView.findViewById(R.id.hint_num);
            hint_stock.setVisibility(View.VISIBLE);
            action_minus = (ImageView) itemView.findViewById(R.id.action_minus);
            action_plus = (ImageView) itemView.findViewById(R.id.action_plus);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);

            // The content area gets a null listener, so taps on it run no action.
            layout_content.setOnClickListener(null);

            // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
            // position.
            setIsRecyclable(false);
        }
    }
}
