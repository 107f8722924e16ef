/*
 * Shows the order confirmation screen, where a shopper's product list is split into in-store and
 * outside groups, priced, and adjusted by a birthday discount, a promotion, a coupon and a freight
 * charge before checkout. onCreate reads the products and settings from the Intent and calls
 * varInit, which sorts the products and builds pipe-joined request strings; getActivities posts
 * those to API.GET_PROMOTION and caches the birthday, promotion, coupon and address JSON that the
 * *ViewInit methods bind to rows. Each row opens a sub-screen with its own request code, and
 * onActivityResult resets the mutually exclusive choices and calls varInit(false, ...) again to
 * redraw from the cached JSON. goAccount gathers all state into the checkout Intent, and any
 * accepted sub-screen result makes finish ask before leaving.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DataUtils;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaleOrderConfirm extends AppCompatActivity {
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    private Button action_account;
    private ImageView image_goBack;
    private TextView text_title;
    private ScrollView layout_content;
    private AVLoadingIndicatorView indicator;
    private RelativeLayout layout_outer, layout_enter, layout_exprs, layout_birthday, layout_activity, layout_discount, layout_gifts, layout_total, layout_final;
    private TextView text_name, text_phone, text_address, text_orderPrice, text_finalPrice;
    private TextView text_enter_amount, text_enter_total, text_enter_final, text_enter_discount, text_enter_discountval;
    private TextView text_outer_amount, text_outer_total, text_outer_final, text_outer_discount, text_outer_discountval;
    private TextView text_gifts_amount ,text_gifts_total, text_gifts_final, text_gifts_discount;
    private LinearLayout layout_sendp;
    private TextView hint_birthday, hint_activity, hint_discount;
    private TextView text_birname, text_actname, text_disname, text_sendp;
    private SeekBar seek_sendp;
    /**
     * Set by every RESULT_OK in onActivityResult and cleared only when the user confirms leaving
     * or checkout succeeds; while true, finish shows a confirmation dialog instead of closing.
     */
    private boolean isViewChanged = false;
    private boolean isCustomerChosen;
    /**
     * True only after exprsViewInit has read every address field; the checkout button refuses to
     * continue while a customer is chosen, the address row is visible and this is false.
     */
    private boolean isExprsSet = false;
    /**
     * The birthday discount and the promotion exclude each other: a set birthday greys out the
     * promotion and coupon rows, and a set promotion greys out the birthday row.
     */
    private boolean isBirthdaySet = false;
    private boolean isActivitySet = false;
    /**
     * Product list from the launching Intent; it is never reassigned after onCreate, so every
     * "clear choice" branch copies it back into productList_new to undo price changes.
     */
    private List<Map<String, Object>> productList;//输入参数产品列表
    private List<Map<String, Object>> productList_enter;//输入参数产品列表
    private List<Map<String, Object>> productList_outer;//输入参数产品列表
    /**
     * Product list with prices changed by the chosen birthday, promotion or type 0 coupon;
     * goAccount sends it only when non-empty, otherwise productList.
     */
    private List<Map<String, Object>> productList_new;//输入参数产品列表经处理之后的
    private List<Map<String, Object>> productList_gifts;//优惠活动-箱接赠送
    private JsonArray act_activity, act_discount, vip_exprs;
    private JsonObject act_birthday;
    private String actid = "", disid = "";
    /**
     * disvl is a fixed coupon deduction: 0 with a non-empty disid marks a type 0 coupon that
     * rewrote product prices instead. sendp is the freight from the seek bar, added only to the
     * in-store group total.
     */
    private double disvl = 0, sendp = 0;

    /**
     * Passed unchanged to D.priceFormat for each line price and forwarded to the birthday, coupon
     * and checkout screens.
     */
    private int scaleType, scalePos;
    /**
     * Address number sent to the address list and to checkout; exprsViewInit restores this same
     * starting value whenever an address entry cannot be read.
     */
    private int add_num = 10086;
    private String deptcode, clientcode, clientoperaterid;
    private String guideList;
    private String remark;//导购备注
    /**
     * Pipe-joined product codes, retail prices, discounts and amounts, appended to in varInit and
     * sent by getActivities.
     */
    private String spenums = "", prices = "", dis = "", am = "";
    private String vipcardid;
    private String birname = "", actname = "", disname = "";
    /**
     * Selection state returned by the birthday screen and handed back to it by goBirthdayList, so
     * reopening it shows the earlier choice.
     */
    private int checkAmount = 0;
    private double checkPrice = 0.0;
    private ArrayList<String> checkedList = new ArrayList<>();

    @Override
    public void finish() {
        if (isViewChanged) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("未保存的数据将会丢失，您确定要退出吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isViewChanged = false;
                    finish();
                }
            });
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The dialog is only shown while the activity is not already finishing, because
            // showing it on a closing window can fail.
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addActivity call in onCreate so the application-wide registry does not keep
        // this finished activity.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleorderconfirm);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goBack = (ImageView) findViewById(R.id.action_goBack);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        layout_content = (ScrollView) findViewById(R.id.layout_content);
        layout_outer = (RelativeLayout) findViewById(R.id.layout_outer);
        layout_enter = (RelativeLayout) findViewById(R.id.layout_enter);
        layout_exprs = (RelativeLayout) findViewById(R.id.layout_exprs);
        layout_gifts = (RelativeLayout) findViewById(R.id.layout_gifts);
        layout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
        layout_activity = (RelativeLayout) findViewById(R.id.layout_activity);
        layout_discount = (RelativeLayout) findViewById(R.id.layout_discount);

        layout_total = (RelativeLayout) findViewById(R.id.layout_total);
        layout_final = (RelativeLayout) findViewById(R.id.layout_final);

        text_outer_amount = (TextView) findViewById(R.id.text_outer_amount);
        text_outer_total = (TextView) findViewById(R.id.text_outer_total);
        text_outer_final = (TextView) findViewById(R.id.text_outer_final);
        text_outer_discount = (TextView) findViewById(R.id.text_outer_discount);
        text_outer_discountval = (TextView) findViewById(R.id.text_outer_discountval);

        text_enter_amount = (TextView) findViewById(R.id.text_enter_amount);
        text_enter_total = (TextView) findViewById(R.id.text_enter_total);
        text_enter_final = (TextView) findViewById(R.id.text_enter_final);
        text_enter_discount = (TextView) findViewById(R.id.text_enter_discount);
        text_enter_discountval = (TextView) findViewById(R.id.text_enter_discountval);

        text_gifts_amount = (TextView) findViewById(R.id.text_gifts_amount);
        text_gifts_total = (TextView) findViewById(R.id.text_gifts_total);
        text_gifts_final = (TextView) findViewById(R.id.text_gifts_final);
        text_gifts_discount = (TextView) findViewById(R.id.text_gifts_discount);

        text_orderPrice = (TextView) findViewById(R.id.text_orderprice);
        text_finalPrice = (TextView) findViewById(R.id.text_finalprice);

        text_name = (TextView) findViewById(R.id.text_name);
        text_phone = (TextView) findViewById(R.id.text_phone);
        text_address = (TextView) findViewById(R.id.text_address);

        layout_sendp = (LinearLayout) findViewById(R.id.layout_sendp);
        seek_sendp = (SeekBar) findViewById(R.id.seek);
        text_sendp = (TextView) findViewById(R.id.text_sendp);

        hint_birthday = (TextView) findViewById(R.id.hint_birthday);
        hint_activity = (TextView) findViewById(R.id.hint_activity);
        hint_discount = (TextView) findViewById(R.id.hint_discount);

        text_birname = (TextView) findViewById(R.id.text_birthname);
        text_actname = (TextView) findViewById(R.id.text_actname);
        text_disname = (TextView) findViewById(R.id.text_disname);
        action_account = (Button) findViewById(R.id.action_account);

        // setOnClickListener with null still marks each row clickable, so taps on these summary
        // rows are consumed and do nothing.
        layout_total.setOnClickListener(null);
        layout_final.setOnClickListener(null);
        layout_outer.setOnClickListener(null);
        layout_enter.setOnClickListener(null);
        layout_gifts.setOnClickListener(null);

        scalePos = this.getIntent().getIntExtra("scalePos", 0);
        scaleType = this.getIntent().getIntExtra("scaleType", 0);

        isCustomerChosen = getIntent().getBooleanExtra("isCustomerChosen", false);
        remark = getIntent().getStringExtra("remark");
        guideList = getIntent().getStringExtra("guideList");
        // productList must be present in the Intent: the log line below dereferences it and throws
        // if it is missing.
        productList = (List<Map<String, Object>>) getIntent().getSerializableExtra("productList");
        vipcardid = getIntent().getStringExtra("vipcardid");
        Log.i("successful", productList.toString());

        // The selected company's department, client and operator codes are read before varInit
        // because getActivities sends them with the first request.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // varInit(true, ...) must run last: it needs the views found above and fills the request
        // strings before it triggers getActivities.
        toolbarInit();
        controllerInit();
        varInit(true, productList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled sub-screens return without touching any state, so the previous choices and
        // prices stay on screen.
        if (resultCode == RESULT_OK) {
            isViewChanged = true;

            // Request codes match the startActivityForResult calls: 0 address list, 1 birthday
            // list, 2 promotion list, 3 coupon list, 100 checkout.
            switch (requestCode) {
                case 0:
                    isExprsSet = true;
                    // The address list returns the whole array as a JSON string plus the chosen
                    // index, which is parsed back and redrawn.
                    exprsViewInit((JsonArray) new JsonParser().parse(data.getStringExtra("DATA")), data.getIntExtra("POS", 0));
                    break;
                case 1:
                    //计算产品价格，重设产品参数
                    actid = "";
                    actname = "";
                    disid = "";
                    disname = "";
                    disvl = 0;

                    birname = data.getStringExtra("NAME");
                    isBirthdaySet = data.getBooleanExtra("isBirthdaySet", false);

                    checkAmount = data.getIntExtra("checkAmount", 0);
                    checkPrice = data.getDoubleExtra("checkPrice", 0.0);
                    checkedList = data.getStringArrayListExtra("checkedList");//为再次打开页面时传值
                    productList_new = (List<Map<String, Object>>) data.getSerializableExtra("DATA");

                    // With refresh false, varInit reuses the JSON cached by the first successful
                    // request instead of posting again.
                    varInit(false, productList_new);
                    break;
                case 2:
                    productList_gifts = (List<Map<String, Object>>) data.getSerializableExtra("GIFT");
                    // An empty gift list means the promotion was cancelled: coupon and promotion
                    // are cleared and the product list reverts to a copy of the original.
                    // Otherwise the returned products carry the promotion's adjusted prices.
                    if (productList_gifts.size() == 0) {
                        actid = "";
                        actname = "";
                        disid = "";
                        disname = "";
                        disvl = 0;
                        isActivitySet = false;
                        productList_new = new ArrayList<>();
                        productList_new.addAll(productList);
                    } else {
                        actid = data.getStringExtra("ACTID");
                        actname = data.getStringExtra("NAME");
                        disid = "";
                        disname = "";
                        disvl = 0;
                        isActivitySet = true;
                        productList_new = (List<Map<String, Object>>) data.getSerializableExtra("PRODUCT");
                    }

                    varInit(false, productList_new);
                    break;
                case 3:
                    // A missing "type" defaults to 100, which is treated the same as removing the
                    // coupon.
                    int type = data.getIntExtra("type", 100);
                    if (type == 100) {
                        disid = "";
                        disname = "";
                        disvl = 0;
                        productList_new = new ArrayList<>();
                        productList_new.addAll(productList);

                        varInit(false, productList);
                    } else if (type == 0) {
                        disid = data.getStringExtra("id");
                        disname = data.getStringExtra("NAME");
                        disvl = 0;

                        productList_new = (List<Map<String, Object>>) data.getSerializableExtra("DATA");
                        varInit(false, productList_new);
                    } else if (type == 1) {
                        // Type 1 coupons are a fixed amount. Prices from an earlier type 0 coupon
                        // are reverted, then the final price is redrawn as order total minus val.
                        if (!"".equals(disid) && disvl == 0) {
                            productList_new = new ArrayList<>();
                            productList_new.addAll(productList);
                            varInit(false, productList_new);
                        }
                        disid = data.getStringExtra("id");
                        disname = data.getStringExtra("NAME");
                        disvl = data.getDoubleExtra("val", 0);

                        // Only the final price label changes here; the order price label keeps the
                        // undeducted total.
                        payViewInit(disvl);
                    }
                    break;
                // Checkout finished: isViewChanged is cleared first so the finish call skips the
                // confirmation dialog, and RESULT_OK is passed back to this screen's caller.
                case 100:
                    isViewChanged = false;
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private void toolbarInit() {
        text_title.setText("订单确认");
        image_goBack.setVisibility(View.VISIBLE);

        image_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }//标题栏初始化

    private void controllerInit() {
        action_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // enterViewInit hides the address row when there are no in-store products, so
                // orders without in-store products skip the address check even for a chosen
                // customer.
                if (isCustomerChosen && !isExprsSet && layout_exprs.getVisibility() == View.VISIBLE) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrderConfirm.this);
                    alert.setMessage("请设置正确的收货地址！");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    if (!isFinishing()) alert.show();
                } else {
                    goAccount();
                }
            }
        });
    }//控件事件初始化

    /**
     * Products are split by their Boolean "enter" value (true goes to the in-store list); each map
     * must hold that key, because unboxing a missing value throws. Null or empty data falls back
     * to productList.
     */
    private void varInit(boolean refresh, List<Map<String, Object>> data) {
        productList_enter = new ArrayList<>();
        productList_outer = new ArrayList<>();
        for (Map<String, Object> map : (data == null || data.size() == 0 ? productList : data)) {
            // Each product adds one segment per field, for example codes A and B give "A|B|";
            // getActivities passes the strings through D.endFix before sending.
            spenums += map.get("code") + "|";
            prices += map.get("retailprice") + "|";
            dis += map.get("discount") + "|";
            am += map.get("amount") + "|";

            if ((boolean) map.get("enter")) productList_enter.add(map);
            else productList_outer.add(map);
        }

        // Only onCreate passes true. Every other call comes from a sub-screen opened by listeners
        // that are installed only after a successful fetch, so act_birthday, act_activity and
        // act_discount are already set when they are reused here.
        if (refresh) getActivities();
        else {
            act_birthdayViewInit(act_birthday);
            act_activityViewInit(act_activity);
            act_discountViewInit(act_discount);
        }

        // The group summaries are drawn before the pay totals, and the seek bar listener is
        // reattached on each pass.
        outerViewInit();
        enterViewInit();
        payViewInit();
        giftsViewInit(productList_gifts);
        sendpViewInit();
    }

    private void getActivities() {
        // Parameters are rebuilt on each call, so a retry sends the request strings as they are at
        // that moment.
        params = D.getCommonParams(getApplicationContext());

        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", vipcardid);

        params.put("spenums", D.endFix(spenums, "|"));
        params.put("prices", D.endFix(prices, "|"));
        params.put("dis", D.endFix(dis, "|"));
        params.put("am", D.endFix(am, "|"));

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Content stays hidden while the request runs and onFinish shows it again, so the
                // rows cannot be tapped before the promotion data has arrived.
                indicator.setVisibility(View.VISIBLE);
                layout_content.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Only a Ret_flag of "1" counts as success. Anything else goes to onFailure with
                // the decoded Ret_msg, so server errors get the same retry or exit dialog as
                // network errors.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);

                    // The birthday data is the first element of vbt_msg; the other three keys are
                    // kept as whole arrays.
                    act_birthday = object.get("vbt_msg").getAsJsonArray().get(0).getAsJsonObject();
                    act_activity = object.get("active_msg").getAsJsonArray();
                    act_discount = object.get("post_msg").getAsJsonArray();
                    vip_exprs = object.get("vip_msg").getAsJsonArray();

                    act_birthdayViewInit(act_birthday);
                    act_activityViewInit(act_activity);
                    act_discountViewInit(act_discount);
                    // The address row is filled from the first VIP address only when a customer
                    // was chosen.
                    if (isCustomerChosen) exprsViewInit(vip_exprs, 0);
                } else {
                    this.onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrderConfirm.this);
                // The dialog cannot be dismissed by touching outside it, so the user must either
                // retry the request or leave the screen.
                alert.setCancelable(false);
                if (error != null) alert.setMessage(error.getLocalizedMessage());
                else alert.setMessage(content);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivities();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                if (!isFinishing()) alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                layout_content.setVisibility(View.VISIBLE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Requests time out after 20000 ms.
        client.setTimeout(20000);
        client.post(API.GET_PROMOTION, params, handler);
    }//获取VIP优惠活动的数据

    private void outerViewInit() {
        if (productList_outer.size() == 0) {
            layout_outer.setVisibility(View.GONE);
        } else {
            int amount = getAmount(productList_outer);
            // price holds [tag total, amount actually charged, saving, discount ratio in tenths].
            // For example, 200 in tags charged 160 gives a ratio of 8.0, shown as "8.0 折"; a ratio
            // of exactly 10 means no discount and hides the label.
            double[] price = getPrice(productList_outer, false);

            text_outer_amount.setText("数量合计：" + amount);
            text_outer_total.setText("吊牌总价：\u00A5 " + price[0]);
            text_outer_final.setText("\u00A5 " + price[1]);
            text_outer_final.setText("\u00A5 " + price[1]);
            text_outer_discount.setText("优惠金额：\u00A5 " + price[2]);
            if (price[3] == 10) text_outer_discountval.setVisibility(View.GONE);
            else text_outer_discountval.setText(price[3] + " 折");
        }
    }//界外视图初始化

    private void enterViewInit() {
        if (productList_enter.size() == 0) {
            // With no in-store products, the address and freight controls are hidden too, since
            // they apply only to that group.
            layout_enter.setVisibility(View.GONE);
            layout_exprs.setVisibility(View.GONE);
            layout_sendp.setVisibility(View.GONE);
        } else {
            int amount = getAmount(productList_enter);
            double[] price = getPrice(productList_enter, false);

            text_enter_amount.setText("数量合计：" + amount);
            text_enter_total.setText("吊牌总价：\u00A5 " + price[0]);
            text_enter_final.setText("\u00A5 " + price[1]);
            text_enter_discount.setText("优惠金额：\u00A5 " + price[2]);
            if (price[3] == 10) text_enter_discountval.setVisibility(View.GONE);
            else text_enter_discountval.setText(price[3] + " 折");
        }
    }//界内视图初始化

    private void payViewInit() {
        // getPay already contains the freight, so both labels show the same total until a fixed
        // coupon is deducted.
        text_orderPrice.setText("\u00A5 " + getPay());
        text_finalPrice.setText("\u00A5 " + getPay());

        text_disname.setText(disname);
    }//初始化支付视图

    private void payViewInit(double val) {
        // Subtracts the fixed coupon from the full total, for example 300 minus 50 shows "¥
        // 250.0". The label is parsed back to a number in goAccount.
        text_finalPrice.setText("\u00A5 " + (getPay() - val));

        text_disname.setText(disname);
    }//优惠券选择后刷新实付金额

    private void exprsViewInit(final JsonArray data, final int pos) {
        // The listener captures this array and index, so the address list always opens on the
        // entry shown now.
        layout_exprs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goExprsList(data, pos);
            }
        });

        JsonObject exprs = data.get(pos).getAsJsonObject();
        // Any missing or non-string field falls into the catch, which shows placeholders, clears
        // isExprsSet and restores the starting add_num, so checkout is blocked until a complete
        // address is chosen.
        try {
            text_name.setText("姓名：" + D.decode(exprs.get("name").getAsString()));
            text_phone.setText("电话：" + exprs.get("movephone").getAsString());
            text_address.setText("地址：" + D.decode(exprs.get("pname").getAsString()) + D.decode(exprs.get("cname").getAsString()) + D.decode(exprs.get("areaname").getAsString()) + D.decode(exprs.get("address").getAsString()));

            isExprsSet = true;
            // The entry's "num" is kept for the address list and for checkout.
            add_num = exprs.get("num").getAsInt();
        } catch (Exception e) {
            text_name.setText("姓名：未填写");
            text_phone.setText("电话：未填写");
            text_address.setText("地址：未填写");

            isExprsSet = false;
            add_num = 10086;
        }
    }//收货信息列表

    private void sendpViewInit() {
        seek_sendp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value becomes the freight, for example progress 15 gives 15.0, and
                // the totals are redrawn with it.
                sendp = Double.parseDouble("" + progress);
                text_sendp.setText(" \u00A5 " + sendp);

                payViewInit();
                // The base price is redrawn first. The coupon deduction is reapplied only when
                // disvl is greater than 0.
                if (disvl > 0) {
                    payViewInit(disvl);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }//物流运费定义

    private void giftsViewInit(List<Map<String, Object>> data) {
        // Gift totals have no ratio label, only amount, tag total, charged price and saving.
        if (data == null || data.size() == 0) {
            layout_gifts.setVisibility(View.GONE);
        } else {
            layout_gifts.setVisibility(View.VISIBLE);
            int amount = getAmount(data);
            double[] price = getPrice(productList_gifts, false);
            text_gifts_amount.setText("数量合计：" + amount);
            text_gifts_total.setText("吊牌总价：\u00A5 " + price[0]);
            text_gifts_final.setText("\u00A5 " + price[1]);
            text_gifts_discount.setText("优惠金额：\u00A5 " + price[2]);
        }
    }

    private void act_birthdayViewInit(final JsonObject data) {
        text_birname.setText(birname);

        // The row is disabled when birthflag is 0 or a promotion is already set; a disabled row
        // has a grey hint and only shows a toast when tapped. The JSON must contain birthflag.
        if (data.get("birthflag").getAsInt() == 0 || isActivitySet) {
            hint_birthday.setTextColor(getResources().getColor(R.color.grey_600));
            layout_birthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    T.showShort(getApplicationContext(), "生日折扣暂不可用");
                }
            });
        } else {
            hint_birthday.setTextColor(getResources().getColor(R.color.grey_black_1000));
            layout_birthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBirthdayList(data);
                }
            });
        }
    }//生日切换列表视图初始化

    private void act_activityViewInit(final JsonArray data) {
        text_actname.setText(actname);

        // The text "[{}]" (an array holding one empty object) is treated as "no promotions". A
        // chosen birthday discount also disables the row.
        if (data.toString().equals("[{}]") || isBirthdaySet) {
            hint_activity.setTextColor(getResources().getColor(R.color.grey_600));
            layout_activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    T.showShort(getApplicationContext(), "优惠活动暂不可用");
                }
            });
        } else {
            hint_activity.setTextColor(getResources().getColor(R.color.grey_black_1000));
            layout_activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goActivityList(data);
                }
            });
        }
    }//优惠活动切换列表视图初始化

    private void act_discountViewInit(final JsonArray data) {
        // Uses the same "[{}]" check and the same birthday exclusion as the promotion row.
        // text_disname is not set here; payViewInit sets it.
        if (data.toString().equals("[{}]") || isBirthdaySet) {
            hint_discount.setTextColor(getResources().getColor(R.color.grey_600));
            layout_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    T.showShort(getApplicationContext(), "优惠券暂不可用");
                }
            });
        } else {
            hint_discount.setTextColor(getResources().getColor(R.color.grey_black_1000));
            layout_discount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goDiscountList(data);
                }
            });
        }
    }//优惠券切换列表视图初始化

    private void goExprsList(JsonArray data, int pos) {
        Intent intent = new Intent(SaleOrderConfirm.this, SaleOrder_ExprsList.class);
        // The array is sent as its JSON text; the result comes back under request code 0.
        intent.putExtra("DATA", String.valueOf(data));
        intent.putExtra("POS", pos);
        intent.putExtra("ADD_NUM", add_num);
        intent.putExtra("VIPCARDID", vipcardid);
        startActivityForResult(intent, 0);
    }//跳转至收货信息列表

    private void goBirthdayList(JsonObject data) {
        Intent intent = new Intent(SaleOrderConfirm.this, SaleOrder_BirthdayList.class);
        intent.putExtra("DATA", String.valueOf(data));
        // Both the original list and the currently adjusted list are sent, together with the
        // previous check state, so the birthday screen can start from the original prices.
        intent.putExtra("PRODUCT0", (Serializable) productList);
        intent.putExtra("PRODUCT1", (Serializable) productList_new);
        intent.putExtra("scalePos", scalePos);
        intent.putExtra("scaleType", scaleType);
        intent.putExtra("checkAmount", checkAmount);
        intent.putExtra("checkPrice", checkPrice);
        intent.putExtra("checkedList", checkedList);
        startActivityForResult(intent, 1);
    }//跳转至生日折扣列表

    private void goActivityList(JsonArray data) {
        Intent intent = new Intent(SaleOrderConfirm.this, SaleOrder_ActivityList.class);
        intent.putExtra("DATA", String.valueOf(data));
        // Only the original productList is sent, so a promotion is always worked out from the
        // original prices, not from a coupon's changed ones.
        intent.putExtra("PRODUCT", (Serializable) productList);
        intent.putExtra("VIPCARDID", vipcardid);
        startActivityForResult(intent, 2);
    }//跳转至活动赠送列表

    private void goDiscountList(JsonArray data) {
        Intent intent = new Intent(SaleOrderConfirm.this, SaleOrder_DiscountList.class);
        intent.putExtra("DATA", String.valueOf(data));
        // ALL is false once a promotion is chosen, telling the coupon list about the promotion.
        intent.putExtra("ALL", !isActivitySet);
        intent.putExtra("PRODUCT", (Serializable) productList);
        intent.putExtra("scalePos", scalePos);
        intent.putExtra("scaleType", scaleType);
        startActivityForResult(intent, 3);
    }//跳转至优惠券列表

    private void goAccount() {
        Intent intent = new Intent(SaleOrderConfirm.this, SaleOrder_Account.class);
        if (productList_new == null || productList_new.size() == 0)
            intent.putExtra("DAT_PRODUCT", (Serializable) productList);
        else intent.putExtra("DAT_PRODUCT", (Serializable) productList_new);

        // An empty ArrayList is sent instead of null when there are no gifts.
        if (productList_gifts == null || productList_gifts.size() == 0) intent.putExtra("DAT_GIFTS", new ArrayList<>());
        else intent.putExtra("DAT_GIFTS", (Serializable) productList_gifts);

        intent.putExtra("GUD_GUIDES", guideList);
        intent.putExtra("GUD_REMARK", remark);

        intent.putExtra("ACT_BIRTH", checkedList);
        intent.putExtra("ACT_ACTID", actid);
        intent.putExtra("ACT_DISID", disid);
        intent.putExtra("ACT_DISVL", disvl);

        intent.putExtra("ETC_SENDP", sendp);
        intent.putExtra("ETC_ADDNO", add_num);

        intent.putExtra("VIP_CARDN", vipcardid);

        intent.putExtra("scalePos", scalePos);
        intent.putExtra("scaleType", scaleType);
        // The final total is read back from the label by removing "¥" and spaces, for example "¥
        // 250.0" gives 250.0, so the label format set by payViewInit must stay parseable.
        intent.putExtra("total_fnl", Double.parseDouble(text_finalPrice.getText().toString().replace("¥", "").replace(" ", "")));
        startActivityForResult(intent, 100);
    }//跳转至订单结算

    private int getAmount(List<Map<String, Object>> data) {
        int amount;
        try {
            amount = 0;
            // Any failure while summing, for example an amount DataUtils cannot convert, falls
            // back to counting rows, so three products give 3.
            for (Map<String, Object> map : data) amount += DataUtils.getInteger(map.get("amount"));
        } catch (Exception e) {
            amount = data.size();
        }
        return amount;
    }//获取数量合计

    private double getPay() {
        // The in-store group is priced with freight and the outside group without it, so the
        // freight is counted once. The sum is passed through D.priceFormat(0, 0, ...).
        return D.priceFormat(0, 0, getPrice(productList_outer, false)[1] + getPrice(productList_enter, true)[1]);
    }//获取应付金额

    private double[] getPrice(List<Map<String, Object>> data, boolean withsendp) {
        double htj = 0, shj = 0;//havetojiemian, shoujiemian
        try {
            double[] prices = new double[]{0, 0, 0, 10};
            // An empty or null list gives zeros with a ratio of 10, which hides the ratio label.
            if (data == null || data.size() == 0) return prices;

            for (Map<String, Object> map : data) {
                // The tag total is retailprice times amount. The charged total passes each line's
                // cashprice times amount through D.priceFormat with scalePos and scaleType, for
                // example retail 100, cash 80, amount 2 give 200 and 160, a saving of 40 and a
                // ratio of 8.0.
                htj += (Double) map.get("retailprice") * DataUtils.getInteger(map.get("amount"));
                shj += D.priceFormat(scalePos, scaleType, (Double) map.get("cashprice") * DataUtils.getInteger(map.get("amount")));
            }

            // Freight is added to the tag total and the charged total, but not to the saving.
            if (withsendp) {
                prices = new double[]{
                        D.priceFormat(0, 0, htj + sendp),
                        D.priceFormat(0, 0, shj + sendp),
                        D.priceFormat(0, 0, htj - shj),
                        D.priceFormat(2, 1, shj / htj * 10),
                };
            } else {
                prices = new double[]{
                        D.priceFormat(0, 0, htj),
                        D.priceFormat(0, 0, shj),
                        D.priceFormat(0, 0, htj - shj),
                        D.priceFormat(2, 1, shj / htj * 10),
                };
            }

            return prices;
        } catch (Exception e) {
            //按单件零售价与现价重新累计，未计入折扣比例
            if (data == null || data.size() == 0) {
                return new double[]{0, 0, 0};
            } else {
                double[] prices;
                for (Map<String, Object> map : data) {
                    // This path returns ratio 10, so the ratio label is hidden. Amounts are not
                    // multiplied here.
                    htj += DataUtils.getDouble(map.get("retailprice"));
                    shj += DataUtils.getDouble(map.get("currentprice"));
                }

                // Freight is handled the same way as in the normal path: added to both totals, not
                // to the saving.
                if (withsendp) {
                    prices = new double[]{
                            D.priceFormat(0, 0, htj + sendp),
                            D.priceFormat(0, 0, shj + sendp),
                            D.priceFormat(0, 0, htj - shj),
                            10,
                    };
                } else {
                    prices = new double[]{
                            D.priceFormat(0, 0, htj),
                            D.priceFormat(0, 0, shj),
                            D.priceFormat(0, 0, htj - shj),
                            10,
                    };
                }
                return prices;
            }
        }
    }//获取产品总价、实际需付价格以及优惠金额
}
