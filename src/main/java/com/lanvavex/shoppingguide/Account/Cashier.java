/*
 * Runs the sales checkout screen: a cart of product rows held as maps, a chosen member customer
 * and one or more shopping guides, all kept in activity fields that the row adapter, the dialogs
 * and the network callbacks read and change. Store settings fetched at start by getAttributes set
 * the lowest allowed discount, the arguments passed to price formatting, the stock thresholds and
 * whether a customer is required. Until they arrive, those fields keep their declared defaults.
 * Picker screens return customers, products, guides or a saved order through onActivityResult,
 * which merges them into the cart. The price dialog and row binding rewrite each row's cashprice
 * and discount. An order leaves by settlement, by suspension to the server and a local table, or
 * by transfer to the cashier desk, and each of these empties the cart on success.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DataUtils;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cart list in the field data is one List object shared with ProductsAdapter, which holds the
 * same reference. Clearing or changing it here changes what the adapter shows once a notify call
 * runs, and the adapter's own writes to row maps are seen by the totals and the upload code here.
 */
public class Cashier extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback, image_swap;
    /**
     * Icon pairs that checkCanAccount swaps: get and save for the retrieve/suspend button, p_e and
     * p_d for the enabled and disabled pay button, t_e and t_d for the enabled and disabled
     * transfer button.
     */
    private Drawable get, save, p_e, t_e, p_d, t_d;
    private Button action_saveorget, action_account, action_turnfront;

    /**
     * pos and type are store settings read in getAttributes. They are the first two arguments of
     * every D.priceFormat call that prices an item, and goAccount forwards them as scalePos and
     * scaleType. orderamount holds the total piece count from the last updatePriceView.
     */
    private int type, orderamount;
    private String deptcode, clientcode, clientoperaterid, guidecode, guidename;
    /**
     * allownocustomer comes from "colvip": 0 lets settlement start without a member, and any other
     * value requires a non-empty vipid. bookflag, safestock and safestockt decide each row's
     * switch in onBindViewHolder.
     */
    private int allownocustomer, bookflag, safestockt, safestock;
    /**
     * mindis is the lowest discount the store allows, and the value 1 makes a long press refuse
     * any change. discount is the chosen member's rate, 1 when there is none. mCurdis and
     * mCurprice are the live values inside the price dialog. tempDis and tempPrice are the pressed
     * row's discount and tag price captured on long press. ordercash is the last computed order
     * total.
     */
    private double mindis = 1, discount = 1, mCurdis = 1, mCurprice, ordercash, tempDis = 1, tempPrice = 0;
    private int pos;
    /**
     * An empty vipid means no member is chosen. Every path that empties the cart resets it to ""
     * together with discount = 1.
     */
    private String vipid = "";

    private RecyclerView list;
    private ProductsAdapter adapter;

    private RelativeLayout layout_choosecustomer, layout_additem, l1;
    private LinearLayout layout_customerinfo, layout_total, root;
    private ImageView image_avatar;
    private String customerImg = "";
    private TextView text_name, text_totalpay, text_guidename;
    private EditText input_remark;

    // 存储商品列表和导购
    private List<Map<String, Object>> data;
    private List<Map<String, String>> guidedata;

    private FrameLayout layout;
    private TextView val_price;
    private TextView val_dis, mAlert_cancel, mAlert_confirm;
    private SeekBar.OnSeekBarChangeListener proWatcher;
    private TextWatcher priWatcher, disWatcher;
    private SeekBar seek_dis;
    private RadioGroup type_which;
    private TextView min;

    private AlertDialog.Builder changeAlert;
    private AlertDialog mAlertDialog;

    private android.app.ProgressDialog mLoadingDialog;

    /**
     * Mode of the price dialog: 0 edits only the pressed row, 1 applies the entered discount to
     * every row. The radio group sets it, and watcherInit resets it to 0 for each new dialog.
     */
    private int CHANGE_M;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate, so the application-wide registry drops this
        // screen when it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_cashier);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);

        image_goback = (ImageView) findViewById(R.id.action_goBack);

        layout_choosecustomer = (RelativeLayout) findViewById(R.id.layout_choosecustomer);
        layout_additem = (RelativeLayout) findViewById(R.id.layout_additem);
        layout_customerinfo = (LinearLayout) findViewById(R.id.layout_customerinfo);
        layout_total = (LinearLayout) findViewById(R.id.layout_total);

        image_avatar = (ImageView) findViewById(R.id.image_avatar);
        text_name = (TextView) findViewById(R.id.text_name);

        action_saveorget = (Button) findViewById(R.id.action_saveorget);
        action_account = (Button) findViewById(R.id.action_account);
        action_turnfront = (Button) findViewById(R.id.account_turnfront);

        l1 = (RelativeLayout) findViewById(R.id.l1);
        text_totalpay = (TextView) findViewById(R.id.text_totalpay);
        text_guidename = (TextView) findViewById(R.id.text_guidename);

        input_remark= (EditText) findViewById(R.id.input_remark);

        image_swap = (ImageView) findViewById(R.id.action_pos1);

        get = getResources().getDrawable(R.drawable.download);
        save = getResources().getDrawable(R.drawable.upload);
        p_e = getResources().getDrawable(R.drawable.pay);
        p_d = getResources().getDrawable(R.drawable.pay_d);
        t_e = getResources().getDrawable(R.drawable.turnfront);
        t_d = getResources().getDrawable(R.drawable.turnfront_d);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        list = (RecyclerView) findViewById(R.id.list);
        // A caller may hand over a starting cart under "DATA". Without one the screen starts with
        // an empty list.
        if (getIntent().getSerializableExtra("DATA") == null) {
            data = new ArrayList<>();
        } else {
            data = (List<Map<String, Object>>) getIntent().getSerializableExtra("DATA");
        }
        // The adapter receives the same list reference, so later changes to data need only a
        // notify call to show.
        adapter = new ProductsAdapter(data);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);

        // Passing null while guidedata is still null takes the first branch of updateGuideName,
        // which makes the logged-in operator the only guide.
        updateGuideName(null);

        toolbarInit();
        watcherInit();
        controllerInit();

        // The settings request runs last. Until it finishes, mindis stays 1, allownocustomer and
        // bookflag stay 0, and the pay and transfer buttons get their enabled state from its
        // onFinish.
        getAttributes();
    }


    private void toolbarInit() {
        text_title.setText("销售收银");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });

        image_swap.setImageResource(R.drawable.swap);
        image_swap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                alert.setMessage("您确定清空本订单吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the order resets the cart, the member and the member discount.
                        // The remark text and the guide selection are kept.
                        data.clear();
                        adapter.notifyDataSetChanged();
                        layout_customerinfo.setVisibility(View.GONE);
                        vipid = ""; discount = 1;
                        findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                        checkCanAccount();
                        checkDataSize();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        });

    }

    private void controllerInit() {
        layout_choosecustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchSomething(0);
            }
        });
        layout_additem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchSomething(1);
            }
        });
        l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseGuide();
            }
        });
        // Any touch on the main area moves focus to the top bar. Returning false lets the event
        // carry on to the touched child views.
        findViewById(R.id.layout_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                A.hideKeyboard(view);
                findViewById(R.id.layout_top).requestFocus();
                return false;
            }
        });

        action_saveorget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkCanAccount enables action_turnfront exactly when the cart has rows, so this
                // test chooses between suspending the current order and retrieving a saved one.
                if (action_turnfront.isEnabled()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                    alert.setMessage("您确定要挂起本订单吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveOrder_1();
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    getOrder();
                }
            }
        });
        action_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With "colvip" equal to 0, settlement goes ahead whether or not a member is
                // chosen. Otherwise an empty vipid stops it with a message.
                if (allownocustomer == 0) {
                    // isCustomerChosen is taken from the visibility of the customer panel, not
                    // from vipid.
                    goAccount(layout_customerinfo.getVisibility() == View.VISIBLE, pos, type, data, guidecode);
                } else {
                    if (vipid == null || vipid.equals("")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                        alert.setMessage("不允许空会员。");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        if (!isFinishing()) {
                            alert.show();
                        }
                    } else {
                        goAccount(layout_customerinfo.getVisibility() == View.VISIBLE, pos, type, data, guidecode);
                    }
                }
            }
        });
        action_turnfront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // guidecode is the comma-joined guide code string built in updateGuideName.
                goFront(data, guidecode);
            }
        });
    }

    /**
     * Inflates a fresh copy of the price dialog layout and builds its three linked inputs: a
     * discount text field, a price text field and a seek bar. While one of them writes into the
     * others, it detaches their listeners, so an edit does not bounce back through the other
     * watchers. afterTextChanged and onStopTrackingTouch attach them again. onCreate calls this
     * once, and changeDiscount calls it again before every dialog, so each dialog gets a new view
     * and CHANGE_M starts at 0.
     */
    private void watcherInit() {
        CHANGE_M=0;
        final View view = LayoutInflater.from(this).inflate(R.layout.account_cashier_changediscount_alert, null, false);
        root = (LinearLayout) view.findViewById(R.id.root);
        layout = (FrameLayout) view.findViewById(R.id.layout_a);
        val_price = (TextView) view.findViewById(R.id.val_price);
        val_dis = (TextView) view.findViewById(R.id.val_dis);
        min = (TextView) view.findViewById(R.id.min);
        seek_dis = (SeekBar) view.findViewById(R.id.seek_dis);
        type_which = (RadioGroup) view.findViewById(R.id.radio_type);
        mAlert_cancel = (TextView) view.findViewById(R.id.alert_cancel);
        mAlert_confirm = (TextView) view.findViewById(R.id.alert_confirm);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                A.hideKeyboard(view);
                root.requestFocus();
                return false;
            }
        });

        type_which.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The framed section is shown only in single-row mode. CHANGE_M records the choice
                // for the confirm handler.
                layout.setVisibility((i == R.id.type_single) ? View.VISIBLE : View.GONE);
                if (i == R.id.type_single) {
                    CHANGE_M = 0;
                }else {
                    CHANGE_M = 1;
                }
            }
        });
        disWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                seek_dis.setOnSeekBarChangeListener(null);
                val_price.removeTextChangedListener(priWatcher);
                try {
                    // Text that does not parse, such as an empty field, is swallowed, and the
                    // other fields keep their last values. The discount is kept between mindis and 1.
                    mCurdis = Double.parseDouble(String.valueOf(charSequence));
                    if (mCurdis > 1) {
                        mCurdis = 1;
                    }
                    if (mCurdis < mindis) {
                        mCurdis = mindis;
                    }
                    // The price follows the discount from the row's tag price, for example
                    // tempPrice 200 and mCurdis 0.85 give 170 before D.priceFormat(pos, type, ...)
                    // is applied.
                    mCurprice = D.priceFormat(pos, type, tempPrice * mCurdis);
                    val_price.setText(String.valueOf(mCurprice));
                    // The two (1 - mindis) factors cancel, so the progress is (mCurdis - mindis) *
                    // 100, for example mindis 0.7 and mCurdis 0.85 give 15.
                    seek_dis.setProgress((int) Math.round((mCurdis - mindis) / (1 - mindis) * (1 - mindis) * 100));
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                seek_dis.setOnSeekBarChangeListener(proWatcher);
                val_price.addTextChangedListener(priWatcher);
            }
        };
        priWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                seek_dis.setOnSeekBarChangeListener(null);
                val_dis.removeTextChangedListener(disWatcher);
                try {
                    // A typed price above the tag price is cut to tempPrice. The discount is then
                    // price / tag price, for example 150 / 200 = 0.75, passed through
                    // D.priceFormat(0, 0, ...). A price below the mindis floor is not clamped
                    // here; the confirm handler clamps the discount.
                    mCurprice = Double.parseDouble(String.valueOf(charSequence)) > tempPrice ? tempPrice : Double.parseDouble(String.valueOf(charSequence));
                    mCurdis = D.priceFormat(0, 0, mCurprice / tempPrice);
                    val_dis.setText(String.valueOf(mCurdis));
                    seek_dis.setProgress((int) Math.round((mCurdis - mindis) / (1 - mindis) * (1 - mindis) * 100));
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                seek_dis.setOnSeekBarChangeListener(proWatcher);
                val_dis.addTextChangedListener(disWatcher);
            }
        };
        proWatcher = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                val_dis.removeTextChangedListener(disWatcher);
                val_price.removeTextChangedListener(priWatcher);
                // Progress maps back to a discount by i / 100 + mindis, for example progress 15
                // with mindis 0.7 gives 0.85, and the price is recomputed from tempPrice.
                mCurdis = D.priceFormat(0, 0, i / ((double) 100) + mindis);
                mCurprice = D.priceFormat(pos, type, tempPrice * mCurdis);
                val_dis.setText(String.valueOf(mCurdis));
                val_price.setText(String.valueOf(mCurprice));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging moves focus to the dialog root so that neither text field keeps focus
                // while the bar drives them.
                A.hideKeyboard(view);
                root.requestFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The text watchers come back only when the drag ends, so the text writes made
                // during the drag do not feed back into the bar.
                val_dis.addTextChangedListener(disWatcher);
                val_price.addTextChangedListener(priWatcher);
            }
        };

        changeAlert = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside tap. It closes only through the
        // confirm and cancel views wired in changeDiscount.
        changeAlert.setCancelable(false);
        changeAlert.setView(view);
    }

    /**
     * avatarpath is kept in customerImg because saveOrder_2 stores it with a suspended order. Rows
     * are rebound afterwards because onBindViewHolder depends on the customer panel's visibility
     * and on the member discount.
     */
    private void updateCustomerInfo(String avatarpath, String customername) {
        if (avatarpath.equals("") || customername.equals("")) {
            layout_customerinfo.setVisibility(View.GONE);
            findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
        }

        customerImg = avatarpath;

        findViewById(R.id.text_choosecustomer).setVisibility(View.GONE);
        layout_customerinfo.setVisibility(View.VISIBLE);
        U.displayAvatar(image_avatar, avatarpath);
        text_name.setText(customername);
        checkCanAccount();
        checkDataSize();
        adapter.notifyDataSetChanged();
    }

    /**
     * Merges incoming rows into the cart. A row whose colorcode, size and warecode all equal those
     * of a cart row replaces that cart row with the summed amount, and any other row is appended.
     * The totals and buttons are refreshed afterwards.
     */
    private void updateProductItem(List<Map<String, Object>> data) {
        if (this.data.size() == 0) {
            this.data.addAll(data);
        } else {
            // a is a copy of the incoming list, so matched rows can be removed from the incoming
            // list without disturbing this loop. b is a snapshot of the cart taken before any
            // replacement.
            List<Map<String, Object>> a = new ArrayList<>();
            a.addAll(data);

            List<Map<String, Object>> b = new ArrayList<>();
            b.addAll(this.data);

            for (int i = 0; i < a.size(); i++) {
                Map<String, Object> x = a.get(i);
                String[] l = {(String) x.get("colorcode"), (String) x.get("size"), (String) x.get("warecode")};
                for (int j = 0; j < b.size(); j++) {
                    Map<String, Object> y = b.get(j);
                    String[] r = {(String) y.get("colorcode"), (String) y.get("size"), (String) y.get("warecode")};
                    if (Arrays.equals(l, r)) {
                        // The merged row is built from the incoming row's fields. Keys not listed
                        // here, such as discount, enter and the manual-change marker xxx, are not
                        // carried over from either row. onBindViewHolder writes discount and enter
                        // again on the next bind.
                        Map<String, Object> z = new HashMap<String, Object>();
                        // 名称
                        z.put("name", x.get("name"));
                        // 货品编码
                        z.put("warecode", x.get("warecode"));
                        // 单据编码，获取商品信息时是款号
                        z.put("code", x.get("code"));
                        // 图片地址
                        z.put("img", x.get("img"));
                        // 售价/元
                        z.put("cashprice", x.get("cashprice"));
                        // 吊牌价/元
                        z.put("retailprice", x.get("retailprice"));
                        z.put("currentprice", x.get("currentprice"));
                        // 本店库存
                        z.put("num", x.get("num"));
                        // 全域库存
                        z.put("num_other", x.get("num_other"));
                        // 颜色
                        z.put("colorcode", x.get("colorcode"));
                        z.put("colorname", x.get("colorname"));
                        // 尺码
                        z.put("size", x.get("size"));
                        // 调整标志
                        z.put("alterflag", x.get("alterflag"));
                        // 销售数量
                        int na = (int) x.get("amount");
                        int ta = (int) y.get("amount") + na;
                        z.put("amount", ta);
                        this.data.set(j, z);
                        data.remove(x);
                    }
                }
            }
            // What remains in the incoming list after matched rows are removed is appended to the
            // end of the cart.
            this.data.addAll(data);
        }
        adapter.notifyDataSetChanged();
        checkCanAccount();
        checkDataSize();
    }

    /**
     * Sums the quantity and amount × cashprice over all rows, for example 2 × 99.0 + 1 × 50.0
     * gives 3 pieces and 248.0. Each cashprice must be a boxed Double for the cast. The parameter
     * pos shadows the price-setting field and is a row index here, where -1 means no single row.
     */
    private void updatePriceView(int pos) {
        int amount = 0;
        double price = 0;
        for (Map<String, Object> map : data) {
            amount += DataUtils.getInteger(map.get("amount"));
            price += DataUtils.getInteger(map.get("amount")) * (double) map.get("cashprice");
        }
        text_totalpay.setText(amount + " 件    ¥ " + D.priceFormat(0, 0, price));
        orderamount = amount;
        ordercash = price;
        if (pos != -1) {
            adapter.notifyItemChanged(pos);
        }
        // A full refresh follows the single-row one, so every row is rebound and re-priced by
        // onBindViewHolder.
        adapter.notifyDataSetChanged();
    }

    /**
     * With guidedata still null (the call from onCreate), the logged-in operator from
     * SelectedCompanyInfo becomes the single guide. Otherwise the given list replaces the
     * selection, and its names and codes are joined into guidename and guidecode.
     */
    private void updateGuideName(List<Map<String, String>> data) {
        if (guidedata == null) {
            String name = DB_Get.getValue("SelectedCompanyInfo", "Name");
            String code = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
            text_guidename.setText(name);
            Map<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("code", code);
            guidedata = new ArrayList<>();
            guidedata.add(map);
            guidecode = code;
            guidename = name;
        } else {
            guidedata = data;
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> codes = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                names.add(data.get(i).get("name"));
                codes.add(data.get(i).get("code"));
            }
            // The list's toString form "[a, b]" loses its brackets and every space, giving "a,b".
            // Spaces inside a name or code are removed as well.
            guidename = names.toString().replace("[", "").replace("]", "").replace(" ", "");
            guidecode = codes.toString().replace("[", "").replace("]", "").replace(" ", "");
            text_guidename.setText(guidename);
        }
    }

    /**
     * Switches the bottom buttons on whether the cart has rows. An empty cart hides the clear
     * icon, offers retrieval of a saved order and greys out pay and transfer. A non-empty cart
     * offers suspension and enables both.
     */
    private void checkCanAccount() {
        if (data.size() == 0) {
            image_swap.setVisibility(View.GONE);
            action_saveorget.setText("提单");
            action_saveorget.setCompoundDrawablesWithIntrinsicBounds(null, get, null, null);
            action_account.setEnabled(false);
            action_account.setTextColor(getResources().getColor(R.color.grey_300));
            action_account.setCompoundDrawablesWithIntrinsicBounds(null, p_d, null, null);
            action_turnfront.setEnabled(false);
            action_turnfront.setTextColor(getResources().getColor(R.color.grey_300));
            action_turnfront.setCompoundDrawablesWithIntrinsicBounds(null, t_d, null, null);
        } else {
            image_swap.setVisibility(View.VISIBLE);
            action_saveorget.setText("挂单");
            action_saveorget.setCompoundDrawablesWithIntrinsicBounds(null, save, null, null);
            action_account.setEnabled(true);
            action_account.setTextColor(getResources().getColor(R.color.white));
            action_account.setCompoundDrawablesWithIntrinsicBounds(null, p_e, null, null);
            action_turnfront.setEnabled(true);
            action_turnfront.setTextColor(getResources().getColor(R.color.white));
            action_turnfront.setCompoundDrawablesWithIntrinsicBounds(null, t_e, null, null);
        }
    }

    /**
     * The totals bar is shown only for a non-empty cart, and showing it recomputes the totals.
     */
    private void checkDataSize() {
        if (data.size() == 0) {
            layout_total.setVisibility(View.GONE);
        } else {
            layout_total.setVisibility(View.VISIBLE);
            updatePriceView(-1);
        }
    }

    /**
     * The request code equals the search type: 0 returns a customer and 1 returns a product, and
     * onActivityResult handles the two separately.
     */
    private void searchSomething(int type) {
        Intent intent = new Intent(getApplicationContext(), SearchSomething.class);
        intent.putExtra("TYPE", type);
        intent.putExtra("ID", "NONE");
        startActivityForResult(intent, type);
    }

    /**
     * Request code 2. The activity id passed from this screen is always "".
     */
    private void chooseColorAndSize(String activityid, String productid) {
        Intent intent = new Intent(Cashier.this, ChooseColorAndSize.class);
        intent.putExtra("actid", activityid);
        intent.putExtra("warecode", productid);
        startActivityForResult(intent, 2);
    }

    /**
     * The codes of the current guides go along as the preselection. The new list comes back under
     * request code 3.
     */
    private void chooseGuide() {
        Intent intent = new Intent(Cashier.this, ChooseGuide.class);
        ArrayList<String> codes = new ArrayList<>();
        for (int i = 0; i < guidedata.size(); i++) {
            codes.add(guidedata.get(i).get("code"));
        }
        intent.putStringArrayListExtra("SELECTED", codes);
        startActivityForResult(intent, 3);
    }

    /**
     * Opens the price dialog for row where, showing currentPrice and currentDiscount, with
     * alterflag deciding whether the row's currentprice acts as a floor. tempPrice and tempDis
     * must already hold the row's tag price and rounded discount, which the long-press handler
     * sets before calling.
     */
    private void changeDiscount(final int where, double currentPrice, double currentDiscount, final String alterflag) {
        watcherInit();
        min.setText(String.valueOf(mindis));
        val_price.setHint("" + currentPrice);
        val_price.setText("" + currentPrice);
        val_dis.setText(String.valueOf(currentDiscount));
        // The bar spans only the allowed range, for example mindis 0.7 gives a maximum of 30,
        // where 30 maps back to a discount of 1.0.
        seek_dis.setMax((int) (100.0 - mindis * 100.0));
        seek_dis.setProgress((int) Math.round((tempDis - mindis) / (1 - mindis) * (1 - mindis) * 100));
        seek_dis.setOnSeekBarChangeListener(proWatcher);
        val_dis.addTextChangedListener(disWatcher);
        val_price.addTextChangedListener(priWatcher);
        mAlert_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String CHANGE_P = String.valueOf(val_price.getText()).trim();
                String CHANGE_D = String.valueOf(val_dis.getText()).trim();
                // An empty discount, or an empty price in single-row mode, returns without
                // dismissing, so the user can correct the fields.
                if (CHANGE_D.equals("") || (CHANGE_M == 0 && CHANGE_P.equals(""))) {
                    return;
                }
                // A typed price above the tag price is cut to tempPrice before it is stored.
                if (CHANGE_M == 0 && Double.valueOf(CHANGE_P) > tempPrice) {
                    CHANGE_P = "" + tempPrice;
                }
                // A discount below the floor is raised to mindis and the price is recomputed from
                // it, for example mindis 0.7 on a 200 tag price gives 0.7 and D.priceFormat(pos,
                // type, 140).
                if (Double.valueOf(CHANGE_D) < mindis) {
                    CHANGE_D = "" + mindis;
                    CHANGE_P = "" + D.priceFormat(pos, type, tempPrice * mindis);
                }
                mAlertDialog.dismiss();
                // Change is detected by comparing text, for example "200.0" against "" +
                // tempPrice. When both fields still match, the dialog just closes and no row is
                // written.
                if (CHANGE_P.equals("" + tempPrice) && CHANGE_D.equals("" + tempDis)) {
                    // 价格和折扣都未改动
                }else {
                    if (CHANGE_M==0) {
                        Map<String, Object> tempMap = data.get(where);
                        double minPrice = (double) tempMap.get("currentprice");
                        double oriprice = (double) tempMap.get("retailprice");
                        // The marker xxx = 1 tells onBindViewHolder to keep this cashprice instead
                        // of lowering it to the member discount.
                        tempMap.put("xxx",1);
                        // For rows with alterflag "1", the row's currentprice is a floor. For
                        // example, with a tag price of 200, a currentprice of 160 and an entered
                        // price of 150, the row gets 160 and a discount of 0.8.
                        if (alterflag.equals("1")) {
                            if (Double.valueOf(CHANGE_P) < minPrice) {
                                tempMap.put("cashprice", minPrice);
                                tempMap.put("discount", minPrice / oriprice);
                            } else {
                                tempMap.put("cashprice", Double.valueOf(CHANGE_P));
                                tempMap.put("discount", Double.valueOf(CHANGE_D));
                            }
                        } else {
                            tempMap.put("cashprice", Double.valueOf(CHANGE_P));
                            tempMap.put("discount", Double.valueOf(CHANGE_D));
                        }
                        data.set(where, tempMap);
                    }else {
                        // In all-rows mode, each row is re-priced from its own tag price with the
                        // entered discount, for example 0.8 on a 150 tag price gives
                        // D.priceFormat(pos, type, 120), with the same currentprice floor for
                        // alterflag "1".
                        for (int i=0;i<data.size();i++) {
                            Map<String,Object> map=data.get(i);
                            String alterflagCur = (String) map.get("alterflag");
                            double minPrice = (double) map.get("currentprice");
                            double oriprice = (double) map.get("retailprice");
                            double priceFormat=D.priceFormat(pos, type, Double.valueOf(CHANGE_D) * oriprice);
                            if (alterflagCur.equals("1")) {
                                if (priceFormat < minPrice) {
                                    map.put("cashprice", minPrice);
                                    map.put("discount", minPrice / oriprice);
                                } else {
                                    map.put("cashprice", priceFormat);
                                    map.put("discount", Double.valueOf(CHANGE_D));
                                }
                            } else {
                                map.put("cashprice", priceFormat);
                                map.put("discount", Double.valueOf(CHANGE_D));
                            }
                            map.put("xxx",1);
                            data.set(i, map);
                        }
                    }
                    // Recomputes the order total. In all-rows mode the index is only the pressed
                    // row, and the full refresh inside updatePriceView covers the rest.
                    updatePriceView(where);
                }
            }
        });
        mAlert_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            // The shown dialog is kept so that the confirm and cancel handlers can dismiss it.
            mAlertDialog = changeAlert.show();
        }
    }

    private void confirmExit() {
        // The screen closes without asking only when the cart is empty and no customer is shown.
        if (data.size() == 0 && layout_customerinfo.getVisibility() != View.VISIBLE) {
            finish();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
            alert.setMessage("您有数据未保存，确定要退出吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                alert.show();
            }
        }
    }

    /**
     * Asks for a colour tag before suspending. The list position of the picked item (0 to 6,
     * matching tag_0 to tag_6) goes to saveOrder_2, and "不标记" passes -1. The dialog cannot be
     * cancelled, so one of the two paths is taken.
     */
    private void saveOrder_1() {
        List<Map<String, Object>> itemsList = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_0);
        map.put("text", "红色");
        itemsList.add(map);
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_1);
        map.put("text", "橙色");
        itemsList.add(map);
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_2);
        map.put("text", "黄色");
        itemsList.add(map);
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_3);
        map.put("text", "绿色");
        itemsList.add(map);
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_4);
        map.put("text", "蓝色");
        itemsList.add(map);
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_5);
        map.put("text", "紫色");
        itemsList.add(map);
        map = new HashMap<String, Object>();
        map.put("image", R.drawable.tag_6);
        map.put("text", "灰色");
        itemsList.add(map);
        SimpleAdapter itemsAdapter = new SimpleAdapter(this, itemsList, R.layout.color_item, new String[]{"image", "text"},
                new int[]{R.id.image, R.id.text});
        AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
        alert.setCancelable(false);
        alert.setTitle("选择一个标签方便记忆...");
        alert.setSingleChoiceItems(itemsAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveOrder_2(which);
            }
        });
        alert.setNegativeButton("不标记", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveOrder_2(-1);
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Builds two forms of the cart. A JSON form (order header, guides, rows) goes into
     * ContentValues for the local saved-order table. A delimited string goes to the server. Both
     * are handed to uploadSavedOrder, which writes the local row only after the server accepts the
     * order.
     */
    private void saveOrder_2(int which) {
        String time = D.getCurrentTime();

        Map<String, Object> orderInfo_map = new HashMap<>();
        orderInfo_map.put("time", time);
        orderInfo_map.put("vipid", vipid);
        orderInfo_map.put("tag", which);
        // The customer name and image are stored only when a member is chosen. Otherwise both are
        // empty strings.
        orderInfo_map.put("customername", "".equals(vipid) ? "" : text_name.getText());
        orderInfo_map.put("customerimg", "".equals(vipid) ? "" : customerImg);
        orderInfo_map.put("orderamount", orderamount);
        orderInfo_map.put("ordercash", ordercash);
        orderInfo_map.put("discount", discount);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String orderInfo = objectMapper.writeValueAsString(orderInfo_map);
            String guideInfo = objectMapper.writeValueAsString(guidedata);
            String productInfo = objectMapper.writeValueAsString(adapter.data);

            ContentValues values = new ContentValues();
            values.put("orderinfo", orderInfo);
            values.put("guideinfo", guideInfo);
            values.put("productinfo", productInfo);
            values.put("time", time);

            // Guide codes are joined with commas, for example "g1,g2", and this same string ends
            // every row below.
            StringBuilder guidestr = new StringBuilder();
            for (int i = 0; i < guidedata.size(); i++) {
                Map<String, String> map = guidedata.get(i);
                if (i > 0) {
                    guidestr.append(",");
                }
                guidestr.append(map.get("code"));
            }
            StringBuilder str = new StringBuilder();
            // Each row becomes code|warecode|colorcode|size|amount|retailprice|cashprice|guides
            // followed by "{|}".
            for (Map<String, Object> map : adapter.data) {
                str.append(map.get("code")).append("|");// 款号
                str.append(map.get("warecode")).append("|");// 编码
                str.append(map.get("colorcode")).append("|");// 颜色编号
                str.append(map.get("size")).append("|");// 尺码
                str.append(map.get("amount")).append("|");// 数量
                str.append(map.get("retailprice")).append("|");// 吊牌价
                str.append(map.get("cashprice")).append("|");// 销售价
                str.append(guidestr).append("{|}");
            }

            uploadSavedOrder(vipid, time, str.toString(), values);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // vipid and the product list are cleared only on success.
    }

    /**
     * Posts the suspended order. On Ret_flag "1" it inserts the prepared ContentValues into
     * SaleOrderSavedList and resets the screen. Any other flag, or a transport failure, only
     * closes the loading dialog and shows a short failure toast.
     */
    private void uploadSavedOrder(String vipcardid, String time, String dataStr, final ContentValues values) {
        showLoading("上传订单...");

        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", vipcardid);
        params.put("day", time);
        params.put("str", dataStr);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only the exact string "1" in Ret_flag counts as success here.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    DB_Insert.insertValue("SaleOrderSavedList", values);
                    data.clear();
                    adapter.notifyDataSetChanged();
                    layout_customerinfo.setVisibility(View.GONE);
                    vipid = ""; discount = 1;
                    findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                    checkCanAccount();
                    checkDataSize();
                    hideLoading();
                    Toast.makeText(Cashier.this, "挂单成功", Toast.LENGTH_SHORT).show();
                } else {
                    hideLoading();
                    Toast.makeText(Cashier.this, "挂单失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                hideLoading();
                Toast.makeText(Cashier.this, "挂单失败:" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_SALE_CHECKSTAND, params, handler);
    }

    /**
     * Creates one spinner dialog on first use and reuses it, changing only the message. It cannot
     * be cancelled by the user, so hideLoading must run on every outcome.
     */
    protected void showLoading(String message) {
        if (mLoadingDialog == null) {
            android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
            progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            mLoadingDialog = progressDialog;
        }
        mLoadingDialog.setMessage(message);
        mLoadingDialog.show();
    }

    protected void hideLoading() {
        // Does nothing when the dialog was never created or is already closed.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.cancel();
        }
    }

    /**
     * The current cart, member and discount are discarded before the saved-order list opens. A
     * picked order comes back under request code 4.
     */
    private void getOrder() {
        data.clear();
        adapter.notifyDataSetChanged();
        layout_customerinfo.setVisibility(View.GONE);
        vipid = ""; discount = 1;
        findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
        checkCanAccount();
        checkDataSize();
        Intent intent = new Intent(Cashier.this, SaleOrderSaved.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Fetches the store configuration and fills pos, type, bookflag, safestock, safestockt,
     * allownocustomer and mindis from the first element of "ware_msg". A failure offers retry or
     * leaving the screen, and onFinish refreshes the totals and buttons on either outcome.
     */
    private void getAttributes() {
        final android.app.ProgressDialog progress = new android.app.ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在获取店铺配置...");

        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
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
                    JsonObject object = ((JsonObject) parser.parse(content)).get("ware_msg").getAsJsonArray().get(0).getAsJsonObject();
                    pos = object.get("pos").getAsInt();
                    type = object.get("type").getAsInt();
                    // The response key is spelled "bookfalg", and that exact spelling is what is
                    // read.
                    bookflag = object.get("bookfalg").getAsInt();
                    // Without a usable "minnum", the safe stock falls back to 0 while "total" is
                    // still read.
                    try {
                        safestock = object.get("minnum").getAsInt();
                        safestockt = object.get("total").getAsInt();
                    } catch (Exception e) {
                        safestock = 0;
                        safestockt = object.get("total").getAsInt();
                    }
                    allownocustomer = object.get("colvip").getAsInt();
                    // Without a usable "mindis", it stays 1, which makes every long press refuse a
                    // price change.
                    try {
                        mindis = object.get("mindis").getAsDouble();
                    } catch (Exception e) {
                        mindis = 1;
                    }
                } else {
                    // A non-success reply is handed to onFailure with a null error, so the dialog
                    // shows the decoded Ret_msg text.
                    this.onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry runs the whole request again with a new progress dialog and
                        // handler.
                        getAttributes();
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
                progress.dismiss();
                // Runs after both success and failure, so the buttons match the cart even when
                // settings could not be read.
                checkDataSize();
                checkCanAccount();
            }
        };
        client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_DISBOOK_INFO, params, handler);
    }

    /**
     * Hands the cart to the settlement screen under request code 100. The product list goes as the
     * same list object cast to Serializable, along with the member id, the remark and the joined
     * guide codes. A RESULT_OK reply empties the cart in onActivityResult.
     */
    private void goAccount(boolean isCustomerChosen, int scalePos, int scaleType, List<Map<String, Object>> productList, String guideList) {
        Intent intent = new Intent(Cashier.this, SaleOrderConfirm.class);
        intent.putExtra("scalePos", scalePos);
        intent.putExtra("scaleType", scaleType);
        intent.putExtra("isCustomerChosen", isCustomerChosen);
        intent.putExtra("guideList", guideList);
        intent.putExtra("productList", (Serializable) productList);
        intent.putExtra("vipcardid", vipid);
        intent.putExtra("remark", input_remark.getText().toString());
        startActivityForResult(intent, 100);
    }

    /**
     * Sends the cart to the cashier desk. The transfer is refused if any row's "enter" switch is
     * on. Otherwise the rows are joined into the same delimited format used for suspension, and
     * the post runs only after the user confirms.
     */
    private void goFront(List<Map<String, Object>> productList, String guideList) {
        String str = "";

        for (Map<String, Object> map : productList) {
            // "enter" is written for each row during binding in onBindViewHolder, so this check
            // reads the switch state the list last showed.
            if ((boolean) map.get("enter")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                alert.setCancelable(false);
                alert.setMessage("由于SSP已开启，该订单不允许转入收银台！");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
                return;
            }
            // Row format: code|warecode|colorcode|size|amount|retailprice|cashprice|guides{|},
            // where the guides are the comma-joined codes passed in.
            str += map.get("code") + "|" + map.get("warecode") + "|" + map.get("colorcode")
                    + "|" + map.get("size") + "|" + map.get("amount") + "|" + map.get("retailprice")
                    + "|" + map.get("cashprice") + "|" + guideList + "{|}";
        }

        final String temp = str;
        final android.app.ProgressDialog progress = new android.app.ProgressDialog(Cashier.this);
        progress.setCancelable(false);
        progress.setMessage("正在将订单转至收银台...");
        // params, handler and client are the shared fields also used by getAttributes, so this
        // call overwrites what that request left in them.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", vipid);
        params.put("str", D.endFix(temp, "{|}"));
        params.put("remark", input_remark.getText().toString());
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // On success the screen is reset as after settlement, then a notice tells the user
                // to alert the cashier.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    data.clear();
                    adapter.notifyDataSetChanged();
                    layout_customerinfo.setVisibility(View.GONE);
                    vipid = ""; discount = 1;
                    findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                    checkCanAccount();
                    checkDataSize();

                    AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                    alert.setMessage("转入收银台成功，请提醒收银员及时处理！");
                    alert.setCancelable(false);
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }

                } else {
                    this.onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
        alert.setMessage("您确定要将本订单转到收银台吗？");
        // The post reads the shared fields when the user confirms, so it sends whatever params and
        // handler hold at that moment.
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                client.post(API.TURN_CASHIER_DESK, params, handler);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    String customername = data.getStringExtra("name");
                    String avatarpath = data.getStringExtra("avatar");
                    vipid = data.getStringExtra("vipid");
                    discount = data.getDoubleExtra("discount", 1);
                    // Member chosen. If no customer panel was showing before, each row whose
                    // discount is above the member rate is re-priced, for example a row at 0.9
                    // with a tag price of 100 and a member rate of 0.8 becomes D.priceFormat(pos,
                    // type, 80). Each row must already hold a Double "discount", which binding
                    // writes.
                    for (int i = 0; i < this.data.size(); i++) {
                        Map<String, Object> map = this.data.get(i);
                        if ((double) this.data.get(i).get("discount") > discount
                                && layout_customerinfo.getVisibility() == View.GONE) {
                            map.put("discount", discount);
                            map.put("cashprice", D.priceFormat(pos, type, (double) map.get("retailprice") * discount));
                        }
                        this.data.set(i, map);
                    }
                    updateCustomerInfo(avatarpath, customername);
                    break;
                case 1:
                    String productid = data.getStringExtra("productid");
                    // An empty product id means the search returned ready rows. Otherwise colour
                    // and size are picked first, and that result comes back as case 2.
                    if (productid.equals("")) {
                        List<Map<String, Object>> productdata = (List<Map<String, Object>>) data.getSerializableExtra("DATA");
                        Map<String, Object> temp = productdata.get(0);
                        // Only the first returned row is compared. If its price ratio is above the
                        // member rate, for example 180 / 200 = 0.9 against 0.8, its cashprice
                        // becomes D.priceFormat(pos, type, 160).
                        if ((double) temp.get("cashprice")/(double) temp.get("retailprice") > discount) {
                            productdata.get(0).put("cashprice", D.priceFormat
                                    (pos, type, (double) productdata.get(0).get("retailprice") * discount));
                        }
                        updateProductItem(productdata);
                    } else {
                        chooseColorAndSize("", productid);
                    }
                    break;
                case 2:
                    List<Map<String, Object>> productdata = (List<Map<String, Object>>) data.getSerializableExtra("DATA");
                    Map<String, Object> temp = productdata.get(0);
                    if ((double) temp.get("cashprice")/(double) temp.get("retailprice") > discount) {
                        productdata.get(0).put("cashprice", D.priceFormat
                                (pos, type, (double) productdata.get(0).get("retailprice") * discount));
                    }
                    updateProductItem(productdata);
                    break;
                case 3:
                    // This local list shadows the field of the same name, and updateGuideName then
                    // stores it in the field.
                    List<Map<String, String>> guidedata = (List<Map<String, String>>) data.getSerializableExtra("DATA");
                    updateGuideName(guidedata);
                    break;
                case 4:
                    // Restoring a saved order. The customer panel updates only when a name came
                    // back, the product rows are merged into the cart that getOrder emptied, and
                    // the saved guides replace the current ones.
                    String name = data.getStringExtra("name");
                    String avatar = data.getStringExtra("avatar");
                    vipid = data.getStringExtra("vipid");
                    discount = data.getDoubleExtra("discount", 1);
                    if (!name.equals("")) {
                        // 有客户信息才更新
                        updateCustomerInfo(avatar, name);
                    }
                    List<Map<String, Object>> productinfo = (List<Map<String, Object>>) data.getSerializableExtra("productinfo");
                    Map<String, Object> temp0 = productinfo.get(0);
                    if ((double) temp0.get("cashprice")/(double) temp0.get("retailprice") > discount) {
                        productinfo.get(0).put("cashprice", D.priceFormat
                                (pos, type, (double) productinfo.get(0).get("retailprice") * discount));
                    }
                    updateProductItem(productinfo);
                    List<Map<String, String>> guideinfo = (List<Map<String, String>>) data.getSerializableExtra("guideinfo");
                    updateGuideName(guideinfo);
                    break;
                case 100:
                    // 结算完成，清空订单
                    this.data.clear();
                    adapter.notifyDataSetChanged();
                    layout_customerinfo.setVisibility(View.GONE);
                    vipid = ""; discount = 1;
                    findViewById(R.id.text_choosecustomer).setVisibility(View.VISIBLE);
                    checkCanAccount();
                    checkDataSize();
                    break;
            }
        }
    }

    /**
     * Binds cart rows and writes each row's final price, discount and "enter" flag back into the
     * shared list during binding. Totals, uploads and transfers read those written values, so they
     * depend on rows having been bound.
     */
    private class ProductsAdapter extends RecyclerView.Adapter<ProductsViewHolder> {
        public List<Map<String, Object>> data;

        private ProductsAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_cashier_item, parent, false);
            return new ProductsViewHolder(view);
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public void onBindViewHolder(final ProductsViewHolder holder, final int position) {
            final Map<String, Object> temp = data.get(position);
            String name = (String) temp.get("name");
            String code = (String) temp.get("code");
            final double oriprice = (double) temp.get("retailprice");
            double price = (double) temp.get("cashprice");
            // A row without the xxx marker makes the unboxing cast throw, which is caught, so
            // changed stays 0.
            int changed=0;
            try {
                changed = (int) temp.get("xxx");
            } catch (Exception e) {
            }
            double finalprice;
            double finaldiscount;
            // The member rate wins when it gives a lower price. For example, with a tag price of
            // 200, a cashprice of 180 and a rate of 0.8, 160 < 180, so the price becomes
            // D.priceFormat(pos, type, 160) and the discount becomes 0.8.
            if ((discount * oriprice) < price) {
                finalprice = D.priceFormat(pos, type, discount * oriprice);
                finaldiscount = discount;
            } else {
                finalprice = price;
                finaldiscount = price / oriprice;
            }
            // A manually changed row, or one with alterflag "1", keeps its stored cashprice, and
            // its discount is recomputed as cashprice / tag price.
            if (changed==1) {
                finalprice=price;
                finaldiscount=price/oriprice;
            }
            final String alterflag = (String) temp.get("alterflag");
            if (alterflag.equals("1")) {
                finalprice=price;
                finaldiscount=price/oriprice;
            }
            // Binding writes the chosen values back into the row map, so the next bind starts from
            // them.
            temp.put("cashprice", finalprice);
            temp.put("discount", finaldiscount);
            data.set(position,temp);
            Log.i("sjfskd","position:"+holder.getLayoutPosition()+"----alterflag:"+alterflag);
            Log.i("sjfskd", "price:" + finalprice);
            Log.i("sjfskd", "discount:" + finaldiscount);
            Log.i("sjfskd", "currentprice:" + temp.get("currentprice"));
            final String colorandsize = temp.get("colorname") + "/" + temp.get("size");
            String img = (String) temp.get("img");
            final int amount = DataUtils.getInteger(temp.get("amount"));
            int stock = DataUtils.getInteger(String.valueOf(temp.get("num")));
            int stock_other = DataUtils.getInteger(String.valueOf(temp.get("num_other")));

            temp.put("code", code);
            data.set(position, temp);

            // The switch is on only when the feature flag is set, a customer is shown, the
            // other-store stock reaches safestockt, and local stock cannot cover the safe stock
            // plus this amount. For example, with stock 5 and safestock 2, amount 3 gives 5 ≤ 5
            // and the switch stays off, while amount 4 gives 6 > 5 and the switch turns on.
            if (bookflag == 0) {
                // 关闭
                holder.enter.setChecked(false);
                holder.enter.setEnabled(false);
                holder.enter.setText("SSP未授权", "SSP未授权");
            } else {
                // 开启
                if (layout_customerinfo.getVisibility() == View.GONE) {
                    holder.enter.setChecked(false);
                    holder.enter.setEnabled(false);
                } else {
                    if (stock_other < safestockt) {
                        holder.enter.setChecked(false);
                        holder.enter.setEnabled(false);
                    } else {
                        if (safestock + amount <= stock) {
                            holder.enter.setChecked(false);
                            holder.enter.setEnabled(false);
                        } else {
                            holder.enter.setChecked(true);
                            holder.enter.setEnabled(true);
                        }
                    }
                }
            }

            if (holder.enter.isChecked()) {
                temp.put("enter", true);
                data.set(position, temp);
            } else {
                temp.put("enter", false);
                data.set(position, temp);
            }
            // The listener is attached after the bound state is set, so the state set during
            // binding does not reach it. Later user toggles update "enter" in the row map.
            holder.enter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    temp.put("enter", isChecked);
                    data.set(position, temp);
                }
            });

            holder.name.setText(D.decode(name));
            holder.code.setText("款号：" + D.decode(code));
            holder.oriprice.setText("吊牌价：¥ " + oriprice);
            holder.price.setText("折扣价：¥ " + finalprice);
            holder.colorandsize.setText("颜色/尺码：" + D.decode(colorandsize));
            holder.amount.setText("" + amount);
            U.displayActivityImage(holder.img, img);

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Cashier.this);
                    alert.setMessage("您确定要移除这件商品吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the row at the position captured when this holder was last
                            // bound. The full refresh rebinds all rows with fresh positions.
                            data.remove(position);
                            adapter.notifyDataSetChanged();
                            checkCanAccount();
                            checkDataSize();
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
            });
            holder.minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new amount is read from the displayed text, and a count below 1 is
                    // ignored, so a row never drops under one piece.
                    int num = Integer.parseInt(holder.amount.getText().toString()) - 1;
                    if (num >= 1) {
                        holder.amount.setText("" + num);
                        temp.put("amount", num);
                        data.set(position, temp);
                        updatePriceView(position);
                    }
                }
            });
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int num = Integer.parseInt(holder.amount.getText().toString()) + 1;
                    if (num >= 1) {
                        holder.amount.setText("" + num);
                        temp.put("amount", num);
                        data.set(position, temp);
                        updatePriceView(position);
                    }
                }
            });
            final double finalPrice = finalprice;
            final double finalDiscount = finaldiscount;
            // A long press opens the price dialog unless mindis is 1. The row's discount is
            // rounded half up to two places first, for example 0.8333 becomes 0.83. The tag price
            // becomes the base for the dialog's calculations.
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mindis==1) {
                        T.showShort(getApplicationContext(), "不允许修改折扣");
                    }else {
                        BigDecimal b = new BigDecimal(finalDiscount);
                        tempDis = b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                        tempPrice = oriprice;
                        changeDiscount(position, finalPrice, tempDis,alterflag);
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Holds one cart row's views. The holder is marked non-recyclable, so the list keeps each
     * holder for its own row instead of reusing it.
     */
    private class ProductsViewHolder extends RecyclerView.ViewHolder {

        private TextView name, code, oriprice, price, colorandsize;
        private ImageView img, delete, minus, add;
        private TextView amount;
        private RelativeLayout content;
        private SwitchButton enter;

        private ProductsViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            code = (TextView) itemView.findViewById(R.id.code);
            oriprice = (TextView) itemView.findViewById(R.id.oriprice);
            price = (TextView) itemView.findViewById(R.id.price);
            colorandsize = (TextView) itemView.findViewById(R.id.colorandsize);
            img = (ImageView) itemView.findViewById(R.id.image);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            minus = (ImageView) itemView.findViewById(R.id.minus);
            add = (ImageView) itemView.findViewById(R.id.add);
            amount = (TextView) itemView.findViewById(R.id.amount);
            content.setOnClickListener(null);
            enter = (SwitchButton) itemView.findViewById(R.id.enter);
            // The switch starts on without animation and with a one-unit animation duration.
            // onBindViewHolder then sets its real checked and enabled state.
            enter.setCheckedImmediately(true);
            enter.setAnimationDuration(1);
            setIsRecyclable(false);
        }
    }

    /**
     * Request state shared by getAttributes and goFront. Each call replaces all three before it
     * posts.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

}
