/*
 * Runs a screen for building one presale order: the user picks a customer, adds product rows and
 * may change the guides, then either suspends the order into the local PresaleList table, posts it
 * to the checkout counter, or hands it to PresaleAccount for payment. The list `data` is held by
 * reference by ProductsAdapter, so each edit to it is followed by an adapter notify plus
 * checkCanAccount and checkDataSize, which set button states and recompute totals through
 * updatePriceView. Child screens start under request codes 0 to 4 and 200, and onActivityResult
 * routes each result back into the order.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.I;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresaleCreator extends AppCompatActivity implements View.OnClickListener {
    /**
     * Icons that checkCanAccount swaps onto action_saveorget: save while the order can be
     * suspended, get while it is empty.
     */
    private Drawable get,save;
private Button action_account;
    private ProductsAdapter adapter;
    /**
     * Launch extras, read again later by toolbarInit, updatePriceView and onBindViewHolder, so
     * they must stay available for the life of the screen.
     */
    private Bundle bundle;
    /**
     * Prepay and discount values parsed from the extras; updatePriceView multiplies them by the
     * total quantity only when PrePayType is "amount", otherwise they apply once per order.
     */
    private double discountcash,discountpoint,paycash,paypoint;
    private TextView text_title,text_name,text_guidename,text_totalprice,text_minusprice,text_leftprice,text_totalpay;
    private ImageView image_goback,image_new,image_avatar;
    private RelativeLayout layout_choosecustomer,layout_additem;
    private LinearLayout layout_customerinfo,layout_total;
    /**
     * id is the presale activity id from the extras, sent with every request and saved row;
     * customerImg is the avatar path, kept only so saveOrder can store it.
     */
    private String id,customerImg;
    /**
     * Card id of the chosen customer; it stays null until a customer result arrives from
     * SearchSomething or SavedOrderList.
     */
    private String vipid;
    private RecyclerView list;
    /**
     * Order rows, one map per product line with the keys name, code, img, retailprice, pointprice,
     * colorcode, colorname, size, amount and warecode; the adapter holds this same list object.
     */
    private List<Map<String,Object>> data;
private Button action_turnfront,action_saveorget;
    /**
     * guidecode and guidename hold the comma-joined codes and names built by updateGuideName;
     * acttype is the PrePayType extra, placed second in the header string.
     */
    private String guidecode,guidename,acttype;
    /**
     * Selected guides as maps with name and code; it is null only until onCreate calls
     * updateGuideName(null).
     */
    private List<Map<String,String>> guidedata;
    private EditText input_remark;
    private RelativeLayout layout_guide,layout_option2,layout_option3,layout_option4,layout_option5,layout_option6;
    private MaterialIntroView.Builder intro;
    private OutterScrollView layout_main;
    /**
     * Payment methods reported by setAccountMethod; while both are false, checkCanAccount leaves
     * action_account untouched.
     */
    private boolean alipay = false,wechat = false;
    /**
     * Totals placed in the header string by turnToFront and goPresaleAccount; updatePriceView
     * rewrites them.
     */
    private double t_discountcash,t_discountpoint,t_paycash,t_paypoint,t_ordercash,t_orderpoint;
    private Drawable icon_pay_enabled,icon_pay_disabled,icon_turnfront_enabled,icon_turnfront_disabled;
    /**
     * Quantity and prepay totals stored in the order JSON by saveOrder; orderamount also goes into
     * the header string.
     */
    private double ordercash,orderpoint;
    private int orderamount;

    /**
     * Removes the instance that onCreate added to SysApplication, so the two calls stay paired.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    /**
     * Binds views, reads the launch extras and sets up the list before the init methods attach
     * listeners that use it. The four price extras must be numeric strings, since
     * Double.parseDouble throws on null or on text. setAccountMethod runs last and only starts an
     * asynchronous request, so the payment flags are still false while the first screen is drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_presalecreator);
        SysApplication.getInstance().addActivity(this);
        text_guidename = (TextView)findViewById(R.id.text_guidename);
        text_totalprice = (TextView)findViewById(R.id.text_totalprice);
        text_minusprice = (TextView)findViewById(R.id.text_minusprice);
        text_leftprice = (TextView)findViewById(R.id.text_leftprice);
        text_totalpay = (TextView)findViewById(R.id.text_totalpay);
        input_remark = (EditText) findViewById(R.id.input_remark);
        // getExtras is used without a null check, so the screen must be started with the id, name,
        // PrePayType and four price extras present.
        bundle = getIntent().getExtras();
        id = bundle.getString("id");
        acttype = bundle.getString("PrePayType");
        discountcash = Double.parseDouble(bundle.getString("PrePayPFLmoney"));
        discountpoint = Double.parseDouble(bundle.getString("PrePayPFLpoint"));
        paycash = Double.parseDouble(bundle.getString("PrePaymoney"));
        paypoint = Double.parseDouble(bundle.getString("PrePaypoint"));
        text_title = (TextView)findViewById(R.id.text_title);
        image_goback = (ImageView)findViewById(R.id.action_goBack);
        image_new = (ImageView)findViewById(R.id.action_pos1);
        layout_choosecustomer = (RelativeLayout)findViewById(R.id.layout_choosecustomer);
        layout_additem = (RelativeLayout)findViewById(R.id.layout_additem);
        layout_customerinfo = (LinearLayout)findViewById(R.id.layout_customerinfo);
        layout_total = (LinearLayout)findViewById(R.id.layout_total);
        image_avatar = (ImageView)findViewById(R.id.image_avatar);
        text_name = (TextView)findViewById(R.id.text_name);
        action_saveorget = (Button) findViewById(R.id.action_saveorget);
        action_account = (Button) findViewById(R.id.action_account);
        action_turnfront = (Button) findViewById(R.id.account_turnfront);
        get = getResources().getDrawable(R.drawable.download);
        save = getResources().getDrawable(R.drawable.upload);
        icon_pay_enabled = getResources().getDrawable(R.drawable.pay);
        icon_pay_disabled = getResources().getDrawable(R.drawable.pay_d);
        icon_turnfront_enabled = getResources().getDrawable(R.drawable.turnfront);
        icon_turnfront_disabled = getResources().getDrawable(R.drawable.turnfront_d);
        list = (RecyclerView)findViewById(R.id.list);
        data = new ArrayList<>();
        // The adapter stores this list itself rather than a copy, which is why the rest of the
        // class edits data and then notifies adapter.
        adapter = new ProductsAdapter(data);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);
        layout_guide = (RelativeLayout)findViewById(R.id.l1);
        layout_option2 = (RelativeLayout)findViewById(R.id.l2);
        layout_option3 = (RelativeLayout)findViewById(R.id.l3);
        layout_option4 = (RelativeLayout)findViewById(R.id.l4);
        layout_option5 = (RelativeLayout)findViewById(R.id.l5);
        layout_option6 = (RelativeLayout)findViewById(R.id.l6);
        layout_guide.setOnClickListener(this);
        layout_option2.setOnClickListener(this);
        layout_option3.setOnClickListener(this);
        layout_option4.setOnClickListener(this);
        layout_option5.setOnClickListener(this);
        layout_option6.setOnClickListener(this);
        layout_main = (OutterScrollView)findViewById(R.id.layout_main);
        // toolbarInit and viewInit attach the listeners, introInit shows the first hint on the
        // customer row, and updateGuideName(null) sets the default guide before any click or
        // request needs guidedata or guidecode.
        toolbarInit();
        viewInit();
        introInit();
        updateGuideName(null);
        setAccountMethod();
    }
    /**
     * Shows the first hint, anchored on the customer row. Every hint in this class passes the key
     * PRESALE_ROOT, and I.makeIntro may return null, in which case nothing is shown.
     */
    private void introInit(){
        intro = I.makeIntro(PresaleCreator.this,layout_choosecustomer,R.string.intro_presale_selectcustomer,"PRESALE_ROOT",true,true);
        if (intro != null){
            intro.show();
        }
    }
    /**
     * Sets the title from the name extra, sends the back arrow to confirmExit, and makes the right
     * toolbar icon a clear-order button. It also lets a touch on the scroll area drop focus from
     * the remark field.
     */
    private void toolbarInit(){
        text_title.setText(bundle.getString("name"));
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();

            }
        });
        // checkCanAccount shows this clear button only while the order has rows and a customer.
        image_new.setImageResource(R.drawable.swap);
        image_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
                alert.setMessage("您确定清空本订单吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clearing follows the same steps as the other reset paths: empty the
                        // list, notify the adapter, put the customer prompt back in place of the
                        // card, then refresh buttons and totals.
                        data.clear();
                        adapter.notifyDataSetChanged();
                        layout_customerinfo.setVisibility(View.GONE);
                        findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                        checkCanAccount();
                        checkDataSize();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Each dialog in this class is shown only if the activity is not finishing.
                if (!isFinishing()){
                    alert.show();
                }

            }
        });
        // The touch passes input_remark to A.hideKeyboard and moves focus to layout_top; returning
        // false leaves the touch to the scroll view, so scrolling still works.
        findViewById(R.id.layout_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                A.hideKeyboard(input_remark);
                findViewById(R.id.layout_top).requestFocus();
                return false;
            }
        });
    }
    /**
     * Wires the customer and item rows to goSearch with request codes 0 and 1, and the three
     * action buttons. action_saveorget works in two modes, chosen by the enabled state of
     * action_turnfront that checkCanAccount sets.
     */
    private void viewInit(){
        layout_choosecustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSearch(0);
            }
        });
        layout_additem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSearch(1);
            }
        });
        action_saveorget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // action_turnfront is enabled only while the order has rows and a customer, so
                // this branch suspends a complete order and the else branch retrieves a saved one.
                if (action_turnfront.isEnabled()){
                    AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
                    alert.setMessage("您确定要挂起本订单吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (intro != null){
                                intro.dismiss();
                            }
                            // The hint moves to the same button to point at retrieval, because
                            // once saveOrder clears the order the button switches to its get mode.
                            intro = I.makeIntro(PresaleCreator.this,action_saveorget,R.string.intro_presale_getorder,"PRESALE_ROOT",true,true);
                            if (intro != null){
                                intro.show();
                            }
                            saveOrder();
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    if (!isFinishing()){
                        alert.show();
                    }
                }else {
                    // If nothing has been entered, retrieval starts at once; otherwise getOrder
                    // would discard the current entries, so the user is asked first.
                    if ((data.size() == 0) && (layout_customerinfo.getVisibility() != View.VISIBLE)){
                        getOrder();
                    }else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
                        alert.setMessage("未保存的数据将会丢失，要继续吗？");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getOrder();

                            }
                        });
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        if (!isFinishing()){
                            alert.show();
                        }
                    }
                }
            }
        });
        // checkCanAccount changes this button's state only when alipay or wechat is set.
        action_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPresaleAccount();
            }
        });
        // Asks first, because a successful turnToFront clears the whole order.
        action_turnfront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
                alert.setMessage("您确定要将本订单转到收银台吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        turnToFront();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                if (!isFinishing()){
                    alert.show();
                }
            }
        });
    }
    /**
     * Posts the order to the checkout counter. The root layout is hidden and the indicator shown
     * until a callback restores them. If D.getSingleKey reads "1" for Ret_flag, the order is reset
     * and showSuccessAlert runs; any other value keeps the order and shows showFailedAlert, and a
     * network failure offers a retry of this method.
     */
    private void turnToFront(){
        findViewById(R.id.layout_root).setVisibility(View.GONE);
        findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        String remark = input_remark.getText().toString().replace("|","｜");
        final String deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        final String clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        final String clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        // Header fields are joined with "|" in a fixed order the server parses by position.
        // goPresaleAccount builds the same string, and the two must stay in step. A "|" typed in the
        // remark is turned into a full-width bar so it cannot shift the fields.
        String prestr = id + "|" +
                acttype + "|" +
                vipid + "|" +
                guidecode + "|" +
                guidename + "|" +
                orderamount + "|" +
                t_ordercash + "|" +
                t_orderpoint + "|" +
                t_paycash + "|" +
                t_paypoint + "|" +
                t_discountcash + "|" +
                t_discountpoint + "|" +
                remark;
        // Rows are joined into one string, with fields split by "|" and each row closed by "{|}".
        // For example, two rows give "W1|01|M|2|100.0|0.0|50.0|0.0|20.0|0.0{|}W2|...{|}". The last
        // four fields are the raw extras values, not the totals carried in prestr.
        String prestr_list = "";
        for (int i = 0; i < adapter.data.size(); i++) {
            Map<String,Object> map = adapter.data.get(i);
            String detail = map.get("warecode") + "|" +
                    map.get("colorcode") + "|" +
                    map.get("size") + "|" +
                    map.get("amount") + "|" +
                    map.get("retailprice") + "|" +
                    map.get("pointprice") + "|" +
                    paycash + "|" +
                    paypoint + "|" +
                    discountcash + "|" +
                    discountpoint + "{|}";
            prestr_list += detail;
        }
        // The company codes and both strings are added on top of the params returned by
        // D.getCommonParams.
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("prestr",prestr);
        params.put("prestr_list",prestr_list);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
                // Only "1" counts as success. The order is reset here, before the alert, and the
                // buttons are refreshed when the alert is dismissed.
                if (D.getSingleKey(content,"Ret_flag").equals("1")){
                    data.clear();
                    adapter.notifyDataSetChanged();
                    layout_customerinfo.setVisibility(View.GONE);
                    findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                    showSuccessAlert();
                }else {
                    showFailedAlert();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
                showConnectionFailedAlert(false);
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout is 20000 ms, the same value setAccountMethod uses.
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.PRE_PASS_CHECK_STAND,params,handler);
    }
    /**
     * Dismisses the current hint and passes "1" under PRESALE_ROOT to S.put, the same key every
     * I.makeIntro call here uses. The dialog cannot be cancelled, so pressing its button is the
     * only way out, and that press refreshes buttons and totals for the emptied order.
     */
    private void showSuccessAlert(){
        if (intro != null){
            intro.dismiss();
        }
        S.put(PresaleCreator.this,"PRESALE_ROOT","1");
        AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
        alert.setMessage("转入收银台成功，请提醒收银员及时处理！");
        alert.setCancelable(false);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                checkCanAccount();
                checkDataSize();
            }
        });
        if (!isFinishing()){
            alert.show();
        }
    }
    /**
     * Non-cancelable notice; the order stays on screen, so the user can send it again or suspend
     * it.
     */
    private void showFailedAlert(){
        AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
        alert.setMessage("转入收银台失败，请联系技术人员！");
        alert.setCancelable(false);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()){
            alert.show();
        }
    }
    /**
     * The retry button calls setAccountMethod when that request failed, else turnToFront.
     */
    private void showConnectionFailedAlert(final boolean paymentInfo){
        AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
        alert.setMessage(R.string.networkfailure);
        alert.setCancelable(false);
        alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (paymentInfo) {
                    setAccountMethod();
                } else {
                    turnToFront();
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()){
            alert.show();
        }
    }
    /**
     * Suspends the order locally. The summary, the guide list and the rows are written as JSON
     * with Jackson and inserted into PresaleList along with the time and the activity id, then the
     * screen is reset. If serialization throws, only the stack trace is printed and the order
     * stays on screen, because the reset lines sit inside the try after the insert.
     */
    private void saveOrder(){
        // One timestamp is used both inside the order JSON and as its own column, so the two
        // always match.
        String time = D.getCurrentTime();
        Map<String,Object> orderInfo = new HashMap<>();
        orderInfo.put("time",time);
        orderInfo.put("vipid",vipid);
        // The customer name is taken from the card as shown, since no field holds it.
        orderInfo.put("customername",text_name.getText());
        orderInfo.put("customerimg",customerImg);
        orderInfo.put("orderamount",orderamount);
        // These are the prepay totals from updatePriceView, not the tag-price totals held in
        // t_ordercash and t_orderpoint.
        orderInfo.put("ordercash",ordercash);
        orderInfo.put("orderpoint",orderpoint);
        ObjectMapper mapper = new ObjectMapper();
        try {
            String orderJson = mapper.writeValueAsString(orderInfo);
            String guideJson = mapper.writeValueAsString(guidedata);
            String productJson = mapper.writeValueAsString(adapter.data);
            ContentValues values = new ContentValues();
            values.put("orderinfo",orderJson);
            values.put("guideinfo",guideJson);
            values.put("productinfo",productJson);
            values.put("time",time);
            values.put("id",id);
            DB_Insert.insertValue("PresaleList",values);
            data.clear();
            adapter.notifyDataSetChanged();
            layout_customerinfo.setVisibility(View.GONE);
            findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
            checkCanAccount();
            checkDataSize();

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


    }
    /**
     * Clears the current order before SavedOrderList opens, so the order restored under request
     * code 4 goes into an empty list and replaces the old rows instead of merging with them in
     * updateProductItem.
     */
    private void getOrder(){
        data.clear();
        adapter.notifyDataSetChanged();
        layout_customerinfo.setVisibility(View.GONE);
        findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
        checkCanAccount();
        checkDataSize();
        Intent i = new Intent(PresaleCreator.this,SavedOrderList.class);
        i.putExtra("id",id);
        startActivityForResult(i,4);
    }
    /**
     * An order counts as empty when it has no rows and the customer card is not visible; only then
     * does the screen close without asking. The back key and the toolbar arrow both come here.
     */
    private void confirmExit(){
        if ((data.size() == 0) && (layout_customerinfo.getVisibility() != View.VISIBLE)){
            finish();
        }else {
            AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
            alert.setMessage("您有数据未保存，确定要退出吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            if (!isFinishing()){
                alert.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * type is both the TYPE extra and the request code, so 0 returns a customer to case 0 and 1
     * returns products to case 1 of onActivityResult. The codes already in the order go along as
     * CODES; toString is called on each row's code, so every row needs one.
     */
    private void goSearch(int type){
        ArrayList<String> codes = new ArrayList<>();
        for (Map map:data) {
            codes.add(map.get("code").toString());
        }
        Intent intent = new Intent(getApplicationContext(),SearchSomething.class);
        intent.putExtra("TYPE",type);
        intent.putExtra("ID",bundle.getString("id"));
        intent.putExtra("VIPCARDID",vipid);
        intent.putExtra("CODES",codes);
        startActivityForResult(intent,type);
    }
    /**
     * Shows the customer card in place of the choose-customer prompt. checkCanAccount and
     * confirmExit test the card's visibility, so it is set before they run.
     */
    private void updateCustomerInfo(String avatarpath,String name){
        customerImg = avatarpath;
        findViewById(R.id.text_choosecustomer).setVisibility(View.GONE);
        layout_customerinfo.setVisibility(View.VISIBLE);
        U.displayAvatar(image_avatar,avatarpath);
        text_name.setText(name);
        checkCanAccount();
        checkDataSize();
    }
    /**
     * Adds rows returned by a child screen. The parameter shadows the field, so this.data is the
     * order and data is the incoming list, which this method edits. Example: an existing row keyed
     * 01/M/W1 with amount 2, plus an incoming row with the same key and amount 3, leaves one row
     * of amount 5 and appends nothing.
     */
    private void updateProductItem(List<Map<String,Object>> data){
        if (this.data.size() == 0){
            this.data.addAll(data);
        }else {
            // Items with the same color, size and ware code are merged into the existing row
            List<Map<String,Object>> incoming = new ArrayList<>();
            // The copies matter: incoming keeps the loop index valid while matched maps are
            // removed from data, and existing keeps the pre-merge rows, so each match adds to the
            // old amount.
            incoming.addAll(data);
            List<Map<String,Object>> existing = new ArrayList<>();
            existing.addAll(this.data);
            for (int i = 0; i < incoming.size(); i++) {
                Map<String,Object> x = incoming.get(i);
                String[] incomingKey = new String[]{(String)x.get("colorcode"),(String)x.get("size"),(String)x.get("warecode")};
                for (int j = 0; j < existing.size(); j++) {
                    Map<String,Object> y = existing.get(j);
                    String[] existingKey = new String[]{(String)y.get("colorcode"),(String)y.get("size"),(String)y.get("warecode")};
                    if (Arrays.equals(incomingKey,existingKey)){
                        Map<String,Object> z = new HashMap<>();
                        z.put("name",x.get("name"));
                        z.put("code",x.get("code"));
                        z.put("img",x.get("img"));
                        z.put("retailprice",x.get("retailprice"));
                        z.put("pointprice",x.get("pointprice"));
                        z.put("colorcode",x.get("colorcode"));
                        z.put("colorname",x.get("colorname"));
                        z.put("size",x.get("size"));
                        // amount must be an Integer in both maps, or these casts throw
                        // ClassCastException.
                        int incomingAmount = (Integer)x.get("amount");
                        z.put("amount",((Integer)y.get("amount")) + incomingAmount);
                        z.put("warecode",x.get("warecode"));
                        // The merged row takes every field but amount from the incoming map and
                        // keeps only these ten keys.
                        this.data.set(j,z);
                        data.remove(x);
                    }
                }
            }
            // Only the incoming rows whose key matched no existing row remain in data at this
            // point.
            this.data.addAll(data);
        }

        adapter.notifyDataSetChanged();
        checkCanAccount();
        checkDataSize();
        updatePriceView();
    }
    /**
     * Recomputes the totals from adapter.data for the "amount" and "money" PrePayType modes and
     * passes them to confirmUpdatePrice; any other type changes nothing. The order fields are
     * assigned inside the loops, so with no rows they keep their previous values while the display
     * receives zeros.
     */
    private void updatePriceView(){
        List<Map<String,Object>> itemdata = adapter.data;
        double cashprice,pointprice,total_discountcash = 0,total_discountpoint = 0,total_leftcash = 0,total_leftpoint = 0;
        int amount,total_amount = 0;
        double total_cashprice = 0,total_pointprice = 0,total_paycash = 0,total_paypoint = 0;
        // Example for "amount": paycash 50, discountcash 20, and rows of 2 at 100 and 1 at 200
        // give quantity 3, cash total 400, displayed reduction 3 × (20 + 50) = 210, remainder 190,
        // prepay 150 and t_discountcash 60.
        if (bundle.getString("PrePayType").equals("amount")){
            for (int i = 0; i < itemdata.size(); i++) {
                // These casts require amount to be an Integer and both prices Doubles in every
                // row.
                amount = (int)itemdata.get(i).get("amount");
                cashprice = amount * (double)itemdata.get(i).get("retailprice");
                pointprice = amount * (double)itemdata.get(i).get("pointprice");
                total_amount += amount;
                total_cashprice += cashprice;
                total_pointprice += pointprice;
                // The displayed reduction includes the prepay itself, while t_discountcash, which
                // is sent to the server, counts only the discount part.
                total_discountcash = total_amount * (discountcash + paycash);
                total_discountpoint = total_amount * (discountpoint + paypoint);
                total_leftcash = total_cashprice - total_discountcash;
                total_leftpoint = total_pointprice - total_discountpoint;
                total_paycash = total_amount * paycash;
                total_paypoint = total_amount * paypoint;

                orderamount = total_amount;
                ordercash = total_paycash;
                orderpoint = total_paypoint;

                t_discountcash = discountcash * total_amount;
                t_discountpoint = discountpoint * total_amount;
                t_paycash = total_paycash;
                t_paypoint = total_paypoint;
                t_ordercash = total_cashprice;
                t_orderpoint = total_pointprice;
            }
            confirmUpdatePrice(total_cashprice,total_pointprice,total_discountcash,total_discountpoint,total_leftcash,total_leftpoint,total_paycash,total_paypoint,total_amount);
        }else if (bundle.getString("PrePayType").equals("money")){
            for (int i = 0; i < itemdata.size(); i++) {
                amount = (int)itemdata.get(i).get("amount");
                cashprice = amount * (double)itemdata.get(i).get("retailprice");
                pointprice = amount * (double)itemdata.get(i).get("pointprice");
                total_amount += amount;
                total_cashprice += cashprice;
                total_pointprice += pointprice;
                total_discountcash = discountcash + paycash;
                total_discountpoint = discountpoint + paypoint;
                total_leftcash = total_cashprice - total_discountcash;
                total_leftpoint = total_pointprice - total_discountpoint;
                total_paycash = paycash;
                total_paypoint = paypoint;

                orderamount = total_amount;
                ordercash = total_paycash;
                orderpoint = total_paypoint;

                t_discountcash = discountcash;
                t_discountpoint = discountpoint;
                t_paycash = total_paycash;
                t_paypoint = total_paypoint;
                t_ordercash = total_cashprice;
                t_orderpoint = total_pointprice;
            }
            confirmUpdatePrice(total_cashprice,total_pointprice,total_discountcash,total_discountpoint,total_leftcash,total_leftpoint,total_paycash,total_paypoint,total_amount);
        }
    }
    /**
     * While guidedata is still null, the argument is ignored and the operator stored in
     * SelectedCompanyInfo becomes the only guide; onCreate relies on this to set the default.
     * After that, the given list replaces guidedata, and its names and codes are joined into
     * guidename and guidecode.
     */
    private void updateGuideName(List<Map<String,String>> data){
        if (guidedata == null){
            String name = DB_Get.getValue("SelectedCompanyInfo","Name");
            String code = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
            text_guidename.setText(name);
            Map<String,String> map = new HashMap<>();
            map.put("name",name);
            map.put("code",code);
            guidedata = new ArrayList<>();
            guidedata.add(map);
            guidecode = code;
            guidename = name;
        }else {
            guidedata = data;
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> codes = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                names.add(data.get(i).get("name"));
                codes.add(data.get(i).get("code"));
            }
            // List.toString gives "[A, B]"; removing the brackets and every space yields "A,B".
            // Spaces inside a name are removed as well.
            guidename = names.toString().replace("[","").replace("]","").replace(" ","");
            guidecode = codes.toString().replace("[","").replace("]","").replace(" ","");
            text_guidename.setText(guidename);
        }
    }
    /**
     * Formats each cash/point pair as cash only, points only, or both; for example (150.0, 0.0)
     * gives "¥ 150.0" and (150.0, 30.0) gives "¥ 150.0 + 30.0 积分". The parameters shadow the
     * fields of the same names. When both values of a pair are zero no branch runs, and that
     * TextView keeps its previous text.
     */
    private void confirmUpdatePrice(double totalcash,double totalpoint,double discountcash,double discountpoint,double leftcash,double leftpoint,double paycash,double paypoint,int amount){
        if (totalcash != 0 && totalpoint == 0){
            text_totalprice.setText("¥ " + totalcash);
        }else if (totalcash == 0 && totalpoint != 0){
            text_totalprice.setText(totalpoint + " 积分");
        }else if (totalcash != 0 && totalpoint != 0){
            text_totalprice.setText("¥ " + totalcash + " + " + totalpoint + " 积分");
        }
        if (discountcash != 0 && discountpoint == 0){
            text_minusprice.setText("¥ " + discountcash);
        }else if (discountcash == 0 && discountpoint != 0){
            text_minusprice.setText(discountpoint + " 积分");
        }else if (discountcash != 0 && discountpoint != 0){
            text_minusprice.setText("¥ " + discountcash + " + " + discountpoint + " 积分");
        }
        if (leftcash != 0 && leftpoint == 0){
            text_leftprice.setText("¥ " + leftcash);
        }else if (leftcash == 0 && leftpoint != 0){
            text_leftprice.setText(leftpoint + " 积分");
        }else if (leftcash != 0 && leftpoint != 0){
            text_leftprice.setText("¥ " + leftcash + " + " + leftpoint + " 积分");
        }
        if (paycash != 0 && paypoint == 0){
            text_totalpay.setText(amount + " 件    " + "¥ " + paycash);
        }else if (paycash == 0 && paypoint != 0){
            text_totalpay.setText(amount + " 件    " +  paypoint + " 积分");
        }else if (paycash != 0 && paypoint != 0){
            text_totalpay.setText(amount + " 件    " + "¥ " + paycash + " + " + paypoint + " 积分");
        }
    }

    /**
     * The order can proceed once it has rows and the customer card is not GONE. Then the clear
     * icon shows, action_saveorget becomes the suspend button with the save icon, and
     * action_turnfront is enabled; otherwise all three are reversed. The enabled state of
     * action_turnfront is the flag viewInit reads to pick the mode of action_saveorget.
     */
    private void checkCanAccount() {
        if ((data.size() != 0) && (layout_customerinfo.getVisibility() != View.GONE)){
        image_new.setVisibility(View.VISIBLE);
        action_saveorget.setText("挂单");
        action_saveorget.setCompoundDrawablesWithIntrinsicBounds(null,save,null,null);
        action_turnfront.setEnabled(true);
        action_turnfront.setTextColor(getResources().getColor(R.color.white));
        action_turnfront.setCompoundDrawablesWithIntrinsicBounds(null,icon_turnfront_enabled,null,null);
        if (alipay || wechat){
            action_account.setEnabled(true);
            action_account.setTextColor(getResources().getColor(R.color.white));
            action_account.setCompoundDrawablesWithIntrinsicBounds(null,icon_pay_enabled,null,null);
        }
    }else {
        image_new.setVisibility(View.GONE);
        action_saveorget.setText("提单");
        action_saveorget.setCompoundDrawablesWithIntrinsicBounds(null,get,null,null);
        action_turnfront.setEnabled(false);
        action_turnfront.setTextColor(getResources().getColor(R.color.grey_300));
        action_turnfront.setCompoundDrawablesWithIntrinsicBounds(null,icon_turnfront_disabled,null,null);
        if (alipay || wechat){
            action_account.setEnabled(false);
            action_account.setTextColor(getResources().getColor(R.color.grey_300));
            action_account.setCompoundDrawablesWithIntrinsicBounds(null,icon_pay_disabled,null,null);
        }
    }
    }
    /**
     * Hides the totals panel for an empty order; otherwise shows it and recomputes the totals, so
     * each caller gets fresh totals without calling updatePriceView itself.
     */
    private void checkDataSize(){
        if (data.size() == 0){
            layout_total.setVisibility(View.GONE);
        }else {
            layout_total.setVisibility(View.VISIBLE);
            updatePriceView();
        }
    }
    /**
     * Opens ChooseColorAndSize for a product tied to an activity; its rows come back under request
     * code 2 and go through updateProductItem.
     */
    private void chooseColorAndSize(String actid,String warecode){
        Intent intent = new Intent(PresaleCreator.this,ChooseColorAndSize.class);
        intent.putExtra("actid",actid);
        intent.putExtra("warecode",warecode);
        startActivityForResult(intent,2);
    }
    /**
     * Asks the server which payment methods are on. On a Ret_flag of "1", each flag is set when
     * its value in the first Pay_msg element is 1. Any other flag goes to onFailure(null), so a
     * rejected answer and a network error both show the retry dialog with paymentInfo true. The
     * buttons reflect the flags only the next time checkCanAccount runs, since this method does
     * not call it.
     */
    private void setAccountMethod(){
        String deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        String clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        String clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content,"Ret_flag").equals("1")){
                    // Expects Pay_msg to be a non-empty array of objects holding alipay and
                    // wechat; a different shape throws inside the callback.
                    JsonObject temp = ((JsonObject) new JsonParser().parse(content)).get("Pay_msg").getAsJsonArray().get(0).getAsJsonObject();
                    alipay = temp.get("alipay").getAsInt() == 1;
                    wechat = temp.get("wechat").getAsInt() == 1;
                }else {
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                showConnectionFailedAlert(true);
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_PRE_PAYMENT_INFO,params,handler);
    }
    /**
     * Builds the same header and row strings as turnToFront but sends nothing itself. They go to
     * PresaleAccount together with the payment flags, company codes, card id and prepay totals.
     * EXTRA_ISPOINT is true when the cash prepay is zero; for example, t_paycash 0 and t_paypoint
     * 300 mark a points-only payment. A RESULT_OK under request code 200 clears the order.
     */
    private void goPresaleAccount(){
        String remark = input_remark.getText().toString().replace("|","｜");
        final String deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        final String clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        final String clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        String prestr = id + "|" +
                acttype + "|" +
                vipid + "|" +
                guidecode + "|" +
                guidename + "|" +
                orderamount + "|" +
                t_ordercash + "|" +
                t_orderpoint + "|" +
                t_paycash + "|" +
                t_paypoint + "|" +
                t_discountcash + "|" +
                t_discountpoint + "|" +
                remark;
        String prestr_list = "";
        for (int i = 0; i < adapter.data.size(); i++) {
            Map<String,Object> map = adapter.data.get(i);
            String detail = map.get("warecode") + "|" +
                    map.get("colorcode") + "|" +
                    map.get("size") + "|" +
                    map.get("amount") + "|" +
                    map.get("retailprice") + "|" +
                    map.get("pointprice") + "|" +
                    paycash + "|" +
                    paypoint + "|" +
                    discountcash + "|" +
                    discountpoint + "{|}";
            prestr_list += detail;
        }
            Intent intent = new Intent(PresaleCreator.this,PresaleAccount.class);
            intent.putExtra("ALIPAY_ENABLE",alipay);
            intent.putExtra("WECHAT_ENABLE",wechat);
            intent.putExtra("CODE_DEPT",deptcode);
            intent.putExtra("CODE_CLIENT",clientcode);
            intent.putExtra("CODE_OPERATER",clientoperaterid);
            intent.putExtra("CODE_VIPCARD",vipid);
            intent.putExtra("EXTRA_PRESTR",prestr);
            intent.putExtra("EXTRA_PRESTR_LIST",prestr_list);
            intent.putExtra("EXTRA_TOTALMONEY",t_paycash);
            intent.putExtra("EXTRA_TOTALPOINT",t_paypoint);
            intent.putExtra("EXTRA_ISPOINT",t_paycash == 0);
            startActivityForResult(intent,200);
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled child leaves the order as it was; the
     * exception is SavedOrderList, since getOrder already cleared the order before opening it. The
     * Intent parameter shadows the data field, so the order list is reached as this.data. Each
     * successful step moves the hint to the next control.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            List<Map<String,Object>> productdata;
            String activityid,productid;
            switch (requestCode){
                case 0:
                    if (intro != null){
                        intro.dismiss();
                    }
                    intro = I.makeIntro(PresaleCreator.this,layout_additem,R.string.intro_presale_chooseproduct,"PRESALE_ROOT",true,true);
                    if (intro != null){
                        intro.show();
                    }
                    String customername = data.getStringExtra("name");
                    String avatarpath = data.getStringExtra("avatar");
                    vipid = data.getStringExtra("vipid");
                    updateCustomerInfo(avatarpath,customername);
                    break;

                case 1:
                    if (intro != null){
                        intro.dismiss();
                    }
                    intro = I.makeIntro(PresaleCreator.this,action_saveorget,R.string.intro_presale_savorder,"PRESALE_ROOT",true,true);
                    if (intro != null){
                        intro.show();
                    }
                    activityid = data.getStringExtra("activityid");
                    productid = data.getStringExtra("productid");
                    // An empty activityid means the products arrive complete in DATA; otherwise
                    // color and size still have to be chosen, and that result returns through case
                    // 2.
                    if (activityid.equals("")){
                        productdata = (List<Map<String, Object>>) data.getSerializableExtra("DATA");
                        updateProductItem(productdata);
                    }else {
                        chooseColorAndSize(activityid,productid);
                    }
                    break;
                case 2:
                    productdata = (List<Map<String, Object>>) data.getSerializableExtra("DATA");
                    updateProductItem(productdata);
                    break;
                case 3:
                    // This local shadows the guidedata field; updateGuideName is what assigns the
                    // field.
                    List<Map<String,String>> guidedata = (List<Map<String, String>>) data.getSerializableExtra("DATA");
                    updateGuideName(guidedata);
                    break;
                case 4:
                    if (intro != null){
                        intro.dismiss();
                    }
                    intro = I.makeIntro(PresaleCreator.this,action_turnfront,R.string.intro_presale_turnfront,"PRESALE_ROOT",true,true);
                    if (intro != null){
                        intro.show();
                    }
                    // A restored order sets the customer first, then the rows, then the guides;
                    // the rows go into an empty list because getOrder cleared it.
                    String name = data.getStringExtra("name");
                    String avatar = data.getStringExtra("avatar");
                    vipid = data.getStringExtra("vipid");
                    updateCustomerInfo(avatar,name);
                    List<Map<String,Object>> productinfo = (List<Map<String, Object>>) data.getSerializableExtra("productinfo");
                    updateProductItem(productinfo);
                    List<Map<String,String>> guideinfo = (List<Map<String, String>>) data.getSerializableExtra("guideinfo");
                    updateGuideName(guideinfo);
                    break;

                // PresaleAccount completed the order, so the screen resets to empty.
                case 200:
                    this.data.clear();
                    adapter.notifyDataSetChanged();
                    layout_customerinfo.setVisibility(View.GONE);
                    findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                    checkCanAccount();
                    checkDataSize();
                    break;
            }
        }
    }

    /**
     * The guide row opens ChooseGuide with the codes of the currently selected guides as SELECTED;
     * the new selection returns under request code 3.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.l1:
                intent = new Intent(PresaleCreator.this,ChooseGuide.class);
                ArrayList<String> codes = new ArrayList<>();
                for (int j = 0; j < guidedata.size(); j++) {
                    codes.add(guidedata.get(j).get("code"));
                }
                intent.putStringArrayListExtra("SELECTED",codes);
                startActivityForResult(intent,3);
                break;
        }
    }

@Override
protected void onPause() {
    super.onPause();
}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Holds the views of one order row so onBindViewHolder can fill them without further lookups.
     */
    private class ProductsViewHolder extends RecyclerView.ViewHolder{

    private TextView name,code,price,preprice,colorandsize,amount;
    private ImageView img,delete,minus,add;
    private RelativeLayout layout_content;

    public ProductsViewHolder(View itemView) {
        super(itemView);
        name = (TextView)itemView.findViewById(R.id.text_productname);
        code = (TextView)itemView.findViewById(R.id.text_productcode);
        price = (TextView)itemView.findViewById(R.id.text_price);
        preprice = (TextView)itemView.findViewById(R.id.text_preprice);
        colorandsize = (TextView)itemView.findViewById(R.id.text_colorandsize);
        img = (ImageView)itemView.findViewById(R.id.image_productpic);
        delete = (ImageView)itemView.findViewById(R.id.action_delete);
        layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        minus = (ImageView) itemView.findViewById(R.id.action_minus);
        add = (ImageView) itemView.findViewById(R.id.action_add);
        amount = (TextView) itemView.findViewById(R.id.text_amount);
    }
}
    /**
     * Renders the order rows. Its data field is the activity's own list, so inside this class data
     * means that same list.
     */
    private class ProductsAdapter extends RecyclerView.Adapter<ProductsViewHolder>{
        public List<Map<String,Object>> data;

        private ProductsAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_presalecreator_item,parent,false);
            return new ProductsViewHolder(view);
        }

        /**
         * Fills one row and attaches listeners that capture the position and the row's values at
         * bind time. The tag price shows cash, points or both; the preorder price comes from the
         * PrePaymoney and PrePaypoint extras and is the same on every row.
         */
        @Override
        public void onBindViewHolder(final ProductsViewHolder holder, final int position) {
            Map<String,Object> temp = data.get(position);
            final String name = (String) temp.get("name");
            final String code = (String) temp.get("code");
            final String img = (String) temp.get("img");
            final double cashprice = (double) temp.get("retailprice");
            final double pointprice = (double) temp.get("pointprice");
            final String colorcode = (String) temp.get("colorcode");
            final String colorname = (String) temp.get("colorname");
            final String size = (String) temp.get("size");
            final int amount = (int) temp.get("amount");
            final String warecode = (String) temp.get("warecode");
            // These are parsed again from the bundle on each bind; they equal the paycash and
            // paypoint values onCreate stored.
            double precashprice = Double.parseDouble(bundle.getString("PrePaymoney"));
            double prepointprice = Double.parseDouble(bundle.getString("PrePaypoint"));
            holder.name.setText(name);
            holder.code.setText("款号：" + code);
            if (cashprice != 0 && pointprice == 0){
                holder.price.setText("吊牌价：¥ " + cashprice);
            }else if (cashprice == 0 && pointprice != 0){
                holder.price.setText("吊牌价：" + pointprice + " 积分");
            }else if (cashprice != 0 && pointprice != 0){
                holder.price.setText("吊牌价：¥ " + cashprice + " + " + pointprice + " 积分");
            }
            if (precashprice != 0 && prepointprice == 0){
                holder.preprice.setText("预订价：¥ " + precashprice);
            }else if (precashprice == 0 && prepointprice != 0){
                holder.preprice.setText("预订价：" + prepointprice + " 积分");
            }else if (precashprice != 0 && prepointprice != 0){
                holder.preprice.setText("预订价：¥ " + precashprice + " + " + prepointprice + " 积分");
            }
            holder.colorandsize.setText("颜色/尺码：" + colorname + "/" + size);
            holder.amount.setText(amount + "");
            // An empty img string shows the placeholder drawable; img must not be null here.
            if (!img.equals("")){
                U.displayActivityImage(holder.img,img);
            }else {
                holder.img.setImageResource(R.drawable.picloading);
            }
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(PresaleCreator.this);
                        alert.setMessage("您确定要移除这件商品吗？");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removes by the bound position, then notifyItemRangeChanged
                                // rebinds the later rows so their captured positions shift down by
                                // one. checkDataSize then recomputes the totals, or hides the
                                // panel if the last row was removed.
                                data.remove(position);
                                adapter.notifyItemRemoved(position);
                                adapter.notifyItemRangeChanged(position,data.size());
                                checkCanAccount();
                                checkDataSize();
                            }
                        });
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        if (!isFinishing()){
                            alert.show();
                        }
                }
            });
            holder.minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The quantity is read back from the TextView rather than the map, so "3"
                    // becomes 2. The guard keeps the minimum at 1, so a row only leaves through
                    // delete.
                    int num = Integer.parseInt(holder.amount.getText().toString()) - 1;
                    if (num >= 1){
                        holder.amount.setText(num + "");
                        // A new map replaces the row instead of editing the old one. The TextView
                        // already shows the new value, so only the totals are recomputed and no
                        // notify is sent.
                        Map<String,Object> map = new HashMap<>();
                        map.put("name",name);
                        map.put("code",code);
                        map.put("img",img);
                        map.put("retailprice",cashprice);
                        map.put("pointprice",pointprice);
                        map.put("colorcode",colorcode);
                        map.put("colorname",colorname);
                        map.put("size",size);
                        map.put("amount",num);
                        map.put("warecode",warecode);
                        data.set(position,map);
                        updatePriceView();
                    }

                }
            });
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same rebuild as minus; num is at least 2 here whenever the shown
                    // quantity is positive.
                    int num = Integer.parseInt(holder.amount.getText().toString()) + 1;
                    if (num >= 1){
                        holder.amount.setText(num + "");
                        Map<String,Object> map = new HashMap<>();
                        map.put("name",name);
                        map.put("code",code);
                        map.put("img",img);
                        map.put("retailprice",cashprice);
                        map.put("pointprice",pointprice);
                        map.put("colorcode",colorcode);
                        map.put("colorname",colorname);
                        map.put("size",size);
                        map.put("amount",num);
                        map.put("warecode",warecode);
                        data.set(position,map);
                        updatePriceView();
                    }
                }
            });
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
