/*
 * Shows the detail screen for one sales order and lets the user split it, ship it or pay its
 * balance. onCreate binds the views, reads company codes from local storage and the order id from
 * the launching Intent, then dataInit fetches the order with one POST. Its success handler stores
 * five JSON arrays in fields, and arrayInit tidies them before the totals, delivery block, three
 * RecyclerView adapters and bottom bar are filled from those shared fields. Splitting runs through
 * a toolbar button that toggles product checkboxes, collects the checked rows in checkOrder_array
 * and posts them. Shipping and paying open other activities for a result, and onActivityResult
 * then either finishes with RESULT_OK or reloads the order.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alorma.timeline.TimelineView;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.lanvavex.shoppingguide_new.activities.logisticstracking.LogisticsTrackingActivity;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class SaleOrderDetail extends AppCompatActivity {

    /**
     * Company and operator codes are read once in onCreate and sent with both the detail request
     * and the split request, so they must be set before dataInit runs.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    /**
     * Order id taken from the "id" extra; it keys the detail fetch and the split request, and is
     * passed to the shipping and payment screens as "TID".
     */
    private String tid;
    /**
     * Outstanding balance, set only when the shipping status is not "1"; it is forwarded as
     * "total_fnl" to the payment screen.
     */
    private Double mEndmoney;
    /**
     * One set of request fields shared by dataInit and checkOrder; each call builds fresh
     * instances and overwrites the previous ones.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private HorizontalDividerItemDecoration divider;
    private AVLoadingIndicatorView indicator;
    /**
     * Kept in a field so the toolbar handler can redraw product rows when checkbox mode changes;
     * it is replaced each time the order is reloaded.
     */
    private ProductAdapter mProductAdapter;
    private LinearLayout layout_product;
    private LinearLayout layout_pay;
    private LinearLayout layout_deliver;
    private LinearLayout layout_operate;
    private OutterScrollView contentview;
    private RelativeLayout fixed_bottom_wrap;
    private TextView text_title;
    private ImageView image_goback;
    private TextView image_s_order;//拆单图标
    /**
     * True while the product list shows checkboxes; every product row reads it when bound to
     * decide checkbox visibility.
     */
    private boolean isOrder_checkBox;
    /**
     * Holds one small object per checked row with keys wareCode, ColorCode and Size; rows are
     * added and removed by the checkbox listener in ProductAdapter.
     */
    private JsonArray checkOrder_array = new JsonArray();//支持拆单勾选的订单
    /**
     * Scratch buffer for the pipe-joined split list; it is reset to empty after each submit so the
     * next one does not append to old entries.
     */
    private String checkOrder = "";
    private RecyclerView listProduct;
    private RecyclerView listPay;
    private RecyclerView listOperate;
    private JsonArray productArray;//商品列表
    private JsonArray payArray;//付款列表
    private JsonArray deliverArray;//配送明细
    private JsonArray operateArray;//操作记录
    /**
     * Shipping-status rows; only the first element is read, by fixedBottomInit, and a null value
     * hides the bottom bar.
     */
    private JsonArray fyztArray;
    //total info
    private TextView text_total;
    //deliver info
    private TextView text_name;
    private TextView text_phone;
    private TextView text_address;
    private TextView text_track;
    private LinearLayout layout_image;
    private ImageView image1;
    private ImageView image2;
    private ProgressDialog mProgress;//拆单时显示的进度框
    /**
     * Comes from the "isDFY" extra and defaults to false; when false, both the split button and
     * the bottom action bar stay hidden.
     */
    private boolean mIsDFY;

    private TextView count_num;
    private TextView count_description;
    private Button count_btn;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with addActivity in onCreate so the shared activity registry drops this screen
        // when it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.account_saleorderdetail);
        SysApplication.getInstance().addActivity(this);

        mProgress = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it and act on the order while a split request
        // is in flight.
        mProgress.setCancelable(false);

        tid = getIntent().getStringExtra("id");

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_s_order = (TextView) findViewById(R.id.text_pos1);

        contentview = (OutterScrollView) findViewById(R.id.layout_content);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        layout_product = (LinearLayout) findViewById(R.id.layout_product);
        layout_pay = (LinearLayout) findViewById(R.id.layout_pay);
        layout_deliver = (LinearLayout) findViewById(R.id.layout_deliver);
        layout_operate = (LinearLayout) findViewById(R.id.layout_operate);

        text_total = (TextView) findViewById(R.id.text_total);
        text_name = (TextView) findViewById(R.id.text_name);
        text_phone = (TextView) findViewById(R.id.text_phone);
        text_address = (TextView) findViewById(R.id.text_address);

        count_num = (TextView) findViewById(R.id.count_num);
        count_description = (TextView) findViewById(R.id.count_description);
        count_btn = (Button) findViewById(R.id.count_btn);
        fixed_bottom_wrap = (RelativeLayout) findViewById(R.id.fixed_bottom_wrap);

        listProduct = (RecyclerView) findViewById(R.id.list_product);
        listPay = (RecyclerView) findViewById(R.id.list_pay);
        listOperate = (RecyclerView) findViewById(R.id.list_operate);
        listProduct.setLayoutManager(new LinearLayoutManager(this));
        listPay.setLayoutManager(new LinearLayoutManager(this));
        listOperate.setLayoutManager(new LinearLayoutManager(this));

        divider = new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build();

        listProduct.addItemDecoration(divider);
        listPay.addItemDecoration(divider);

        // Looked up before dataInit is called at the end of onCreate, because the request
        // parameters copy these values.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        layout_image = (LinearLayout) findViewById(R.id.layout_image);
        text_track = (TextView) findViewById(R.id.text_track);
        image1 = (ImageView) findViewById(R.id.image1);
        image2 = (ImageView) findViewById(R.id.image2);

        mIsDFY = getIntent().getBooleanExtra("isDFY", false);

        toolbarInit();
        // toolbarInit runs first so the split button's listener exists, but it stays usable only
        // after arrayInit decides its visibility.
        dataInit();
    }

    private void toolbarInit() {
        text_title.setText("订单详情");
        image_goback.setVisibility(View.VISIBLE);
        image_s_order.setText("拆单");
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Three-state toggle. Outside checkbox mode, a click shows the checkboxes, hides the
        // bottom bar and relabels the button "取消". Inside checkbox mode with nothing checked, a
        // click leaves the mode and shows the bar again. With at least one row checked, it builds
        // the split list and submits it.
        image_s_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOrder_checkBox) {//判断拆单图标点击上还是确定上
                    if (checkOrder_array.size() != 0) {//确定拆单
                        image_s_order.setText("确定");
                        // Every checked row becomes "|code:color:size". For example, two checked
                        // rows A/01/M and B/02/L give "|A:01:M|B:02:L", which is sent as
                        // orderList.
                        for (JsonElement order : checkOrder_array) {
                            String wareCode = order.getAsJsonObject().get("wareCode").getAsString();
                            String colorName = order.getAsJsonObject().get("ColorCode").getAsString();
                            String size = order.getAsJsonObject().get("Size").getAsString();
                            checkOrder = checkOrder + "|" + wareCode + ":" + colorName + ":" + size;
                        }
                        checkOrder(checkOrder);
                        // Strings are immutable, so clearing the field here does not change the
                        // value already handed to the request parameters.
                        checkOrder = "";
                    } else {
                        image_s_order.setText("拆单");
                        isOrder_checkBox = false;
                        fixed_bottom_wrap.setVisibility(View.VISIBLE);
                        if (mProductAdapter != null) {
                            mProductAdapter.notifyDataSetChanged();
                        }
                    }
                } else {//显示复选框，底部支付按钮消失
                    fixed_bottom_wrap.setVisibility(View.GONE);
                    image_s_order.setText("取消");
                    isOrder_checkBox = true;
                    if (mProductAdapter != null) {
                        mProductAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Posts the selected rows as orderList together with the order id. The blocking progress
     * dialog is shown from onStart and dismissed on both success and failure.
     */
    private void checkOrder(String checkOrder) {
        // The message is set before the request starts because onStart shows the dialog as soon as
        // the client begins.
        mProgress.setMessage("正在拆单...");
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("orderList", checkOrder);
        params.put("tid", tid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgress.show();
            }

            @Override
            public void onSuccess(final String content) {
                super.onSuccess(content);
                mProgress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrderDetail.this);
                alert.setCancelable(false);
                // Ret_flag "1" means the split was accepted; any other flag shows the returned
                // Ret_msg after it passes through the decode call.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    alert.setMessage("拆单成功!");
                } else if (D.getSingleKey(content, "Ret_flag").equals("2")) {
                    alert.setMessage(D.decode(D.getSingleKey(content, "Ret_msg")));
                } else {
                    alert.setMessage(D.decode(D.getSingleKey(content, "Ret_msg")));
                }
                alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only an accepted split closes the screen with RESULT_OK. Otherwise the
                        // dialog just closes and the user stays in checkbox mode.
                        if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
                // Showing a dialog on an activity that is already finishing can throw a
                // window-token error, so it is skipped in that case.
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                mProgress.dismiss();
                Toast.makeText(SaleOrderDetail.this, "拆单失败", Toast.LENGTH_SHORT).show();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout is 20000 ms; a slow server ends in onFailure, which shows a toast.
        client.setTimeout(20000);
        client.post(API.SAV_SPLIT_TRADE, params, handler);

    }

    /**
     * Fetches the order detail. The loading indicator shows in onStart and hides in onFinish.
     * Success fills the five array fields and calls arrayInit; any other outcome goes to the
     * retry/exit dialog. It is called again from that dialog's retry button and after the payment
     * screen returns OK.
     */
    private void dataInit() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("tid", tid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag is checked on the raw response, while the arrays are parsed from the
                // decoded text. Each of the five keys must be present, or get(...) returns null
                // and getAsJsonArray throws.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    productArray = object.get("spmx_msg").getAsJsonArray();
                    payArray = object.get("fkmx_msg").getAsJsonArray();
                    deliverArray = object.get("wlxx_msg").getAsJsonArray();
                    operateArray = object.get("czjl_msg").getAsJsonArray();
                    fyztArray = object.get("fyzt_msg").getAsJsonArray();
                    arrayInit();
                } else {
                    // A server-side rejection is sent through the same onFailure path with a null
                    // error, so the dialog shows the returned message instead of an exception
                    // text.
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrderDetail.this);
                // For a network error the exception's localized message is shown; otherwise the
                // content string is shown.
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setCancelable(false);
                // Retry starts a whole new request, building new params, handler and client.
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_SAL_OREDER_MANAGE_LIST, params, handler);
    }

    /**
     * The server sends "[{}]", an array with one empty object, for a section with no data. Each
     * such array is set to null and its section is hidden, so the adapters report zero rows and
     * the init methods skip it. An array printed as "[]" is not nulled.
     */
    private void arrayInit() {
        if (productArray.toString().equals("[{}]")) {
            productArray = null;
            layout_product.setVisibility(View.GONE);
        }
        if (payArray.toString().equals("[{}]")) {
            payArray = null;
            layout_pay.setVisibility(View.GONE);
        }
        if (deliverArray.toString().equals("[{}]")) {
            deliverArray = null;
            layout_deliver.setVisibility(View.GONE);
        }
        if (operateArray.toString().equals("[{}]")) {
            operateArray = null;
            layout_operate.setVisibility(View.GONE);
        }
        if (fyztArray.toString().equals("[{}]")) {
            fyztArray = null;
        }

        // Splitting needs at least two products, so that one can stay behind, and is offered only
        // when mIsDFY is set. For example, one product means the button is hidden.
        image_s_order.setVisibility(productArray != null && productArray.size() > 1 && mIsDFY ? View.VISIBLE : View.GONE);
        // This is a first guess; fixedBottomInit, called below, may hide the bar again based on
        // fyztArray.
        fixed_bottom_wrap.setVisibility(mIsDFY ? View.VISIBLE : View.GONE);

        totalInit();
        deliverInit();
        productInit();
        payInit();
        operateInit();
        fixedBottomInit();
        // The content view is revealed only after all sections are filled, so a half-built screen
        // is never shown.
        contentview.setVisibility(View.VISIBLE);
    }

    /**
     * Configures the bottom bar from the first shipping-status row. If stat is "1", the order can
     * ship. Otherwise a positive endmoney means a balance is due, and a zero balance with kypoint
     * below endpoint means there are not enough points.
     */
    private void fixedBottomInit() {
        if (fyztArray == null) {
            fixed_bottom_wrap.setVisibility(View.GONE);
            return;
        }
        final JsonObject fyzt = fyztArray.get(0).getAsJsonObject();
        if (fyzt.get("stat").getAsString().equals("1")) {
            //可发运
            count_num.setVisibility(View.GONE);
            count_description.setText("可正常发运");
            count_btn.setText("发运");
            count_btn.setTextColor(Color.parseColor("#ffffff"));
            count_btn.setBackgroundResource(R.drawable.sign_default);
        } else {
            //结算或者积分不足
            mEndmoney = Double.valueOf(fyzt.get("endmoney").getAsString());
            Double endpoint = Double.valueOf(fyzt.get("endpoint").getAsString());
            Double kypoint = Double.valueOf(fyzt.get("kypoint").getAsString());
            if (mEndmoney > 0) {
                count_num.setText("结算： " + mEndmoney);
                count_num.setTextColor(Color.parseColor("#D50000"));
                count_description.setText("尾款金额未支付不能发运，请先支付尾款");
                count_btn.setTextColor(Color.parseColor("#ffffff"));
                count_btn.setBackgroundResource(R.drawable.account_saleorder_pay);
            } else {
                // For example, endmoney "0", endpoint "50" and kypoint "30" take this branch: the
                // message replaces the count, and the description and button are hidden. If
                // kypoint is at least endpoint, none of these views are changed here.
                if (kypoint < endpoint) {
                    count_num.setText("尾款积分不足不能发运");
                    count_description.setVisibility(View.GONE);
                    count_btn.setVisibility(View.GONE);
                }
            }
        }
        // The captured fyzt is checked again at click time. Stat "1" opens the delivery choice,
        // and every other stat opens the payment screen.
        count_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fyzt.get("stat").getAsString().equals("1")) {
                    //发运
                    selectDeliveType();
                } else {
                    //结算
                    goAccountActivity();
                }
            }
        });
    }

    /**
     * The index of the chosen item is passed unchanged as TYPE: 0 for "物流发运" and 1 for "上门自提".
     */
    private void selectDeliveType() {
        CharSequence items[] = {"物流发运", "上门自提"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goDeliverActivity(tid, which);
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    private void goDeliverActivity(String tid, int type) {
        Intent intent = new Intent(SaleOrderDetail.this, Rush_Deliver.class);
        intent.putExtra("TID", tid);
        intent.putExtra("TYPE", type);
        intent.putExtra("CALL", 1);
        // Request code 1 tells onActivityResult that this result came back from the shipping
        // screen.
        startActivityForResult(intent, 1);
    }

    private void goAccountActivity() {
        Intent intent = new Intent(SaleOrderDetail.this, SaleOrder_Account.class);
        // The card number is read from this activity's own launching Intent at click time and
        // forwarded as VIP_CARDN.
        intent.putExtra("VIP_CARDN", getIntent().getStringExtra("vipcard"));
        intent.putExtra("TID", tid);
        intent.putExtra("total_fnl", mEndmoney);
        intent.putExtra("RESULTTYPE", 2);
        // Request code 2 makes onActivityResult reload the order once payment returns OK.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so backing out of either screen leaves this
        // page unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//发运成功返回
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setCancelable(false);
                alert.setMessage("发运成功！");
                alert.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Passes success on to the screen that opened this one before closing.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            } else if (requestCode == 2) {//重新刷新页面
                dataInit();
            }
        }
    }

    /**
     * Adds up Amount, TotalMoney and PayPoint over all products and picks a format from which
     * totals are non-zero. For example, amounts 1 and 2 with money 100 and 50 and no points give
     * "3件    ¥ 150.0". Zero money and zero points still show a cash figure of 0.0.
     */
    private void totalInit() {
        if (productArray != null) {
            int num = 0;
            double cash = 0;
            double point = 0;
            for (JsonElement product : productArray) {
                num = num + product.getAsJsonObject().get("Amount").getAsInt();
                cash = cash + product.getAsJsonObject().get("TotalMoney").getAsDouble();
                point = point + product.getAsJsonObject().get("PayPoint").getAsDouble();
            }
            String total;
            if (cash != 0 && point == 0) {
                total = num + "件    ¥ " + cash;
            } else if (cash == 0 && point != 0) {
                total = num + "件    " + point + " 积分";
            } else if (cash != 0 && point != 0) {
                total = num + "件    ¥" + cash + " + " + point + " 积分";
            } else {
                total = num + "件    ¥ " + cash;
            }
            text_total.setText(total);
        }
    }

    /**
     * Only the first delivery row is used. Its code chooses the label: "DDZTH" shows "上门自提", and
     * any other code shows "物流跟踪" and wires up tracking.
     */
    private void deliverInit() {
        if (deliverArray != null) {
            final JsonObject deliver = deliverArray.get(0).getAsJsonObject();
            text_name.setText(deliver.get("Name").getAsString());
            text_phone.setText(deliver.get("Moblie").getAsString());
            text_address.setText(deliver.get("Address").getAsString());
            String codeCode = deliver.get("code").getAsString();
            text_track.setText(codeCode.equals("DDZTH") ? "上门自提" : "物流跟踪");
            final String path1 = deliver.get("img1").getAsString();
            final String path2 = deliver.get("img2").getAsString();
            // An empty image path hides that image, and the container is hidden only when both
            // paths are empty.
            image1.setVisibility(path1.equals("") ? View.GONE : View.VISIBLE);
            image2.setVisibility(path2.equals("") ? View.GONE : View.VISIBLE);
            layout_image.setVisibility(path1.equals("") && path2.equals("") ? View.GONE : View.VISIBLE);
            // The tracking listener is attached only for the tracking label, so the self-pickup
            // label does nothing when clicked.
            if (text_track.getText().toString().equals("物流跟踪")) {
                text_track.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String com = deliver.get("code").getAsString();//快递公司编码
                        String num = deliver.get("courier").getAsString();//快递单号
                        String name = D.decode(deliver.get("kdname").getAsString());
                        // Tracking opens only if the courier code, tracking number and decoded
                        // courier name are all non-empty; otherwise a toast says the number is
                        // wrong.
                        if (!TextUtils.isEmpty(num) && !TextUtils.isEmpty(com) && !TextUtils.isEmpty(name)) {
                            LogisticsTrackingActivity.startActivity(SaleOrderDetail.this, com, num, name);
                        } else {
                            Toast.makeText(SaleOrderDetail.this, "快递单号有误", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            //Gallery
            image1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewGallery(path1);
                }
            });
            image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewGallery(path2);
                }
            });
            //Image
            U.displayActivityImage(image1, path1, this);
            U.displayActivityImage(image2, path2, this);
        }
    }

    private void productInit() {
        mProductAdapter = new ProductAdapter();
        listProduct.setAdapter(mProductAdapter);
    }

    private void payInit() {
        listPay.setAdapter(new PayAdapter());
    }

    private void operateInit() {
        listOperate.setAdapter(new OperateAdapter());
    }

    /**
     * Opens the full-screen gallery at the given index within the list of image paths.
     */
    private void viewGallery(int position, ArrayList<String> images) {
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("images", images);
        startActivity(intent);
    }

    /**
     * Wraps one path in a list and opens the gallery at index 0.
     */
    private void viewGallery(String path) {
        ArrayList<String> images = new ArrayList<>();
        images.add(path);
        viewGallery(0, images);
    }

    /**
     * Binds the operation history as a timeline, reading operateArray directly so that a null
     * array gives zero rows.
     */
    private class OperateAdapter extends RecyclerView.Adapter<OperateViewHolder> {
        @Override
        public OperateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorderdetail_operate_item, parent, false);
            return new OperateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OperateViewHolder holder, int position) {
            JsonObject data = operateArray.get(position).getAsJsonObject();
            String time = data.get("OperDate").getAsString();
            String name = data.get("OperaterName").getAsString();
            String reason = data.get("LogText").getAsString();
            holder.time.setText(time);
            holder.name.setText(name);
            holder.reason.setText(reason);
            // The timeline type is picked by row: the first row gets 0, the last gets 3, and
            // middle rows get 1. With a single row the first branch wins, so it gets 0.
            if (position == 0) {
                holder.line.setTimelineType(0);
            } else if (position == operateArray.size() - 1) {
                holder.line.setTimelineType(3);
            } else {
                holder.line.setTimelineType(1);
            }
            // A lone entry also has its line colored white.
            if (getItemCount() == 1) {
                holder.line.setLineColor(getResources().getColor(R.color.white));
            }
        }

        @Override
        public int getItemCount() {
            return operateArray == null ? 0 : operateArray.size();
        }
    }

    private class OperateViewHolder extends RecyclerView.ViewHolder {
        private TimelineView line;
        private TextView time;
        private TextView name;
        private TextView reason;

        public OperateViewHolder(View itemView) {
            super(itemView);
            line = (TimelineView) itemView.findViewById(R.id.line);
            time = (TextView) itemView.findViewById(R.id.time);
            name = (TextView) itemView.findViewById(R.id.name);
            reason = (TextView) itemView.findViewById(R.id.reason);
        }
    }

    /**
     * Binds payment rows from payArray; each row shows the Moneytype name and an amount built from
     * paymoney and PayPoint.
     */
    private class PayAdapter extends RecyclerView.Adapter<PayViewHolder> {
        @Override
        public PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorderdetail_pay_item, parent, false);
            return new PayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PayViewHolder holder, int position) {
            JsonObject data = payArray.get(position).getAsJsonObject();
            String name = data.get("Moneytype").getAsString();
            Double cash = data.get("paymoney").getAsDouble();
            Double point = data.get("PayPoint").getAsDouble();
            String pay;
            // Uses the same format choice as totalInit. For example, paymoney 0 and PayPoint 200
            // give "200.0 积分", and both zero give "¥ 0.0".
            if (cash != 0 && point == 0) {
                pay = "¥ " + cash;
            } else if (cash == 0 && point != 0) {
                pay = point + " 积分";
            } else if (cash != 0 && point != 0) {
                pay = "¥ " + cash + " + " + point + " 积分";
            } else {
                pay = "¥ " + cash;
            }
            holder.name.setText(name);
            holder.value.setText(pay);
        }

        @Override
        public int getItemCount() {
            return payArray == null ? 0 : payArray.size();
        }
    }

    private class PayViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView value;

        public PayViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.text_name);
            value = (TextView) itemView.findViewById(R.id.text_value);
        }
    }

    /**
     * Binds product rows from productArray and, in checkbox mode, tracks which rows are picked for
     * the split.
     */
    private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {
        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorderdetail_product_item, parent, false);
            return new ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            JsonObject data = productArray.get(position).getAsJsonObject();
            String name = data.get("WareName").getAsString();
            String code = data.get("Specification").getAsString();
            int num = data.get("Amount").getAsInt();
            double cash = data.get("TotalMoney").getAsDouble();
            double point = data.get("PayPoint").getAsDouble();
            String cas = data.get("ColorName").getAsString() + "/" + data.get("Size").getAsString();
            String pic = data.get("IamUrl").getAsString();
            String pay;
            if (cash != 0 && point == 0) {
                pay = "¥ " + cash;
            } else if (cash == 0 && point != 0) {
                pay = point + " 积分";
            } else if (cash != 0 && point != 0) {
                pay = "¥ " + cash + " + " + point + " 积分";
            } else {
                pay = "¥ " + cash;
            }
            holder.name.setText(name);
            holder.code.setText("款号：" + code);
            holder.num.setText("数量：" + num);
            holder.pay.setText("金额：" + pay);
            holder.cas.setText("颜色/尺码：" + cas);
            // An empty IamUrl shows a placeholder and sets no click handler. Otherwise the image
            // loads and a click opens it in the gallery.
            if (!pic.equals("")) {
                U.displayActivityImage(holder.pic, pic);
                final ArrayList<String> mImages = new ArrayList<>();
                mImages.add(pic);
                holder.pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewGallery(0, mImages);
                    }
                });
            } else {
                holder.pic.setImageResource(R.drawable.picloading);
            }
            holder.checkbox.setVisibility(isOrder_checkBox ? View.VISIBLE : View.GONE);
            // A fresh key object is built on every bind. Its keys wareCode, ColorCode and Size
            // must match what the toolbar handler reads when it builds the split list.
            final JsonObject object = new JsonObject();
            object.addProperty("wareCode", data.get("WareCode").getAsString());
            object.addProperty("ColorCode", data.get("ColorCode").getAsString());
            object.addProperty("Size", data.get("Size").getAsString());
            // The listener is set anew on every bind, so a recycled holder only updates the
            // selection for the row it now shows.
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkOrder_array.add(object);
                    } else {
                        // Gson compares JsonObjects by their contents, so this removes the
                        // matching entry even though the object was created in a later bind than
                        // the one that added it.
                        checkOrder_array.remove(object);
                    }
                    if (checkOrder_array.size() != 0) {//确定拆单
                        image_s_order.setText("确定");
                    } else {
                        image_s_order.setText("取消");
                    }

                    // All rows are redrawn so that each checkbox's enabled state below reflects
                    // the new selection count.
                    notifyDataSetChanged();
                }
            });
            // 只剩一件未勾选时不允许再勾选，至少保留一件商品
            if (productArray.size() - checkOrder_array.size() == 1) {
                holder.checkbox.setEnabled(holder.checkbox.isChecked());
            } else {
                holder.checkbox.setEnabled(true);
            }


        }

        @Override
        public int getItemCount() {
            return productArray == null ? 0 : productArray.size();
        }
    }

    /**
     * Holds the views of one product row, including the checkbox used for splitting.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView code;
        private TextView num;
        private TextView pay;
        private TextView cas;
        private ImageView pic;
        private CheckBox checkbox;

        public ProductViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            code = (TextView) itemView.findViewById(R.id.code);
            num = (TextView) itemView.findViewById(R.id.num);
            pay = (TextView) itemView.findViewById(R.id.pay);
            cas = (TextView) itemView.findViewById(R.id.cas);
            pic = (ImageView) itemView.findViewById(R.id.image);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }
}
