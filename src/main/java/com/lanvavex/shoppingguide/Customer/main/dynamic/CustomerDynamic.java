/*
 * Shows one member's activity page, keyed by the "VIPCODE" intent extra. onCreate wires the views
 * and starts the request; the callback either fills the page or shows a retry/exit dialog. A
 * successful response sets the owner-only buttons, the action list and, on the first non-empty
 * load only, the label map, the card figures and the marketing tags. The views must be found
 * before dataInit, because its callbacks change their visibility. mAdapter must exist before a
 * response arrives, because requestSuccess passes it the action list. Taps on the page, the card
 * tiles and the action buttons all come back to the onClick methods here, which open the related
 * screens.
 */
package com.lanvavex.shoppingguide.Customer.main.dynamic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Account.CodeScanner;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.dynamic.DynRetdataEntity;
import com.lanvavex.shoppingguide.Customer.CustomerImpression;
import com.lanvavex.shoppingguide.Customer.main.detail.CustomerInfoActivity;
import com.lanvavex.shoppingguide.Customer.main.experience.CustomerExperience;
import com.lanvavex.shoppingguide.Customer.main.sendmsg.SendMsgActivity;
import com.lanvavex.shoppingguide.Message.chatting.ChattingActivity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.lanvavex.shoppingguide.View.FlowLayout;
import com.lanvavex.shoppingguide.View.label.StellarMap;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for its own views and as the adapter's callback, so page clicks and
 * action-button clicks are both handled here.
 */
public class CustomerDynamic extends Activity implements View.OnClickListener, CustomerDynamicAdapter.IOnclickListener {
    /**
     * Request code for SendMsgActivity. Only this code reloads the page in onActivityResult; the
     * details page is opened with code 1, and its result is ignored.
     */
    private final int SENDMSGREQUESTCODE = 0;
    private ImageView back, scan;
    /**
     * Three strings filled by T.getdeptCommon. Index 0 goes out as deptcode and to the details
     * page, index 1 as clientcode, and index 2 as the operator id, which is also compared with the
     * member's assigned operator.
     */
    private String[] common;
    private BetterRecyclerView mRecyclerView;
    private CustomerDynamicAdapter mAdapter;
    private StellarMap dynamic_label;
    /**
     * Card ids listed in the switch-card dialog. They are built only when the member has more than
     * one card, in the same order as mCardEntitys.
     */
    private String[] mVipcards;
    private List<DynRetdataEntity.CardEntity> mCardEntitys;
    private TextView tv_add_label, tv_vipcard, tv_change_card;
    /**
     * Created on the first switch-card tap and then reused, so its items stay as they were on that
     * first tap.
     */
    private AlertDialog.Builder mCardListAlert;
    /**
     * First entry of the latest non-empty response; the dial and chat actions read the phone
     * number and name from it.
     */
    private DynRetdataEntity mRetdataEntity;
    // 营销
    private LinearLayout ll_marketing;
    private FlowLayout mFlowLayout;
    //数据请求
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private AVLoadingIndicatorView indicator;
    private LinearLayout fixed_bottom_wrap;
    private String vipcode;
    private TextView integral_value, stored_value, rebate_value, coupon_value, title;
    private RelativeLayout titlebar;
    private ScrollView scrollview;
    private Button sendMsgBtn, dialPhonebBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_dynamic_activity);
        getIntentData();
        initToolbar();
        initView();
        dataInit(vipcode);
        initAdapter();
    }

    /**
     * 获取vipcode
     */
    private void getIntentData() {
        // Null if the caller put no such extra; it is still sent as the vipcode parameter.
        vipcode = getIntent().getStringExtra("VIPCODE");
    }

    /**
     * 标题栏设置
     */
    private void initToolbar() {
        scan = (ImageView) findViewById(R.id.action_pos1);
        titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        titlebar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        scan.setImageResource(R.drawable.index_scan);
        back.setVisibility(View.VISIBLE);
        scan.setVisibility(View.VISIBLE);
        //返回
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //扫一扫
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CustomerDynamic.this, CodeScanner.class);
                intent.putExtra("TYPE", 2);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        // Passes a fresh three-slot array; the result is read as common[0..2] below.
        common = T.getdeptCommon(new String[3]);
        mRecyclerView = (BetterRecyclerView) findViewById(R.id.recycler);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        fixed_bottom_wrap = (LinearLayout) findViewById(R.id.fixed_bottom_wrap);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        integral_value = (TextView) findViewById(R.id.integral_value);
        stored_value = (TextView) findViewById(R.id.stored_value);
        rebate_value = (TextView) findViewById(R.id.rebate_value);
        coupon_value = (TextView) findViewById(R.id.coupon_value);
        dynamic_label = (StellarMap) findViewById(R.id.dynamic_label);
        tv_add_label = (TextView) findViewById(R.id.tv_add_label);
        tv_vipcard = (TextView) findViewById(R.id.tv_vipcard);
        tv_change_card = (TextView) findViewById(R.id.tv_change_card);
        mFlowLayout = (FlowLayout) findViewById(R.id.flowlayout);
        ll_marketing = (LinearLayout) findViewById(R.id.ll_marketing);
        sendMsgBtn = (Button) findViewById(R.id.send_msg);
        dialPhonebBtn = (Button) findViewById(R.id.dial_phone);
        // The 10dp gap, converted to pixels, is used for both the horizontal and the vertical
        // spacing between tags.
        int space = D.dp2px(this, 10);
        mFlowLayout.setSpace(space, space);
        mFlowLayout.setLookMore(true);

        dialPhonebBtn.setOnClickListener(this);
        sendMsgBtn.setOnClickListener(this);
        tv_change_card.setOnClickListener(this);
        tv_add_label.setOnClickListener(this);
        // A tap anywhere on the label map opens the customer details page.
        dynamic_label.setOnClickListener(this);
        findViewById(R.id.integral).setOnClickListener(this);
        findViewById(R.id.stored).setOnClickListener(this);
        findViewById(R.id.rebate).setOnClickListener(this);
        findViewById(R.id.coupon).setOnClickListener(this);
    }

    private void initAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.list_divider_h), true));
        mAdapter = new CustomerDynamicAdapter(this);
        // Action-button taps in the list arrive at onClickBtnEvent.
        mAdapter.setIOnclickListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from SendMsgActivity reloads the page. Because isFirstLoad is already
        // true, that reload refreshes just the owner buttons and the action list.
        if (resultCode == Activity.RESULT_OK && requestCode == SENDMSGREQUESTCODE) {
            dataInit(vipcode);
        }
    }

    // 数据请求
    public void dataInit(final String vipcode) {
        /* 数据请求 */
        params = NewApi.getCommonParams(this);
        // Starts from NewApi.getCommonParams on every call, so each retry builds its parameter set
        // again before adding the department fields and the vipcode.
        params.put("deptcode", common[0]);  // 组织机构代码
        params.put("clientcode", common[1]);  // 用户代码
        params.put("clientoperaterid", common[2]);  // 操作员ID
        params.put("vipcode", vipcode);

        // A new handler is made on each call; its callbacks switch between the loading state, the
        // content and the failure dialog.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // While loading, only the spinner is visible; the scroll content and the bottom
                // bar are hidden.
                indicator.setVisibility(View.VISIBLE);
                fixed_bottom_wrap.setVisibility(View.GONE);
                scrollview.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The body is parsed as a list of DynRetdataEntity. Any retcode other than 1 goes
                // through onFailure(null), so a server-side error shows the same retry dialog as a
                // network failure.
                ResponseRetData<List<DynRetdataEntity>> retData = T.fromJsonArray(content, DynRetdataEntity.class);
                int retcode = retData.getRetcode();
                if (retcode == 1) {
                    // 请求数据成功
                    requestSuccess(retData);
                } else {
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                indicator.setVisibility(View.GONE);
                fixed_bottom_wrap.setVisibility(View.GONE);
                scrollview.setVisibility(View.GONE);
                // "重试" runs dataInit again with the same vipcode; "退出" closes the activity.
                AlertDialog.Builder builder = T.showDialog(CustomerDynamic.this, "数据获取失败").setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit(vipcode);
                    }
                }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Showing a dialog for an activity that is finishing can fail with a window token
                // error, so the dialog is shown only while the activity is still active.
                if (!isFinishing()) builder.show();
            }

        };
        // Sends the request to NewApi.DINAMIC; the handler above receives the result.
        StateUtils.requestClient(NewApi.DINAMIC, handler, params);
    }

    /**
     * Stays false until the first non-empty response. After that, reloads skip initLabelOrCard, so
     * the label map, card figures and tags keep their first values, and the tag views are not
     * added to mFlowLayout a second time.
     */
    private Boolean isFirstLoad = false;

    private void requestSuccess(ResponseRetData<List<DynRetdataEntity>> retData) {
        indicator.setVisibility(View.GONE);
        fixed_bottom_wrap.setVisibility(View.VISIBLE);
        scrollview.setVisibility(View.VISIBLE);

        // An empty retdata list still hides the spinner and shows the content area, but nothing
        // gets bound.
        if (retData.getRetdata().size() != 0) {
            mRetdataEntity = retData.getRetdata().get(0);
            // Runs on every load, so the send-message and add-label buttons follow the latest
            // response.
            isMYSelfVip(mRetdataEntity);
            if (!isFirstLoad) {
                initLabelOrCard(mRetdataEntity);
                isFirstLoad = true;
            }

            // Replaces the whole action list each time.
            mAdapter.setDates(mRetdataEntity.getAction());
        }


    }

    private void isMYSelfVip(DynRetdataEntity retdataEntity) {
        String fenguanOperaterId = retdataEntity.getFenguanOperaterId();
        // The member counts as the operator's own when its assigned operator id equals common[2];
        // only then are send-message and add-label shown.
        if (fenguanOperaterId.equals(common[2])) {
            // 自己的会员
            sendMsgBtn.setVisibility(View.VISIBLE);
            tv_add_label.setVisibility(View.VISIBLE);
        } else {
            // 不是自己的会员
            sendMsgBtn.setVisibility(View.GONE);
            tv_add_label.setVisibility(View.GONE);
        }
        String phoneNum = retdataEntity.getPhoneNum();
        // An empty or null number hides the dial button. Nothing in this method sets it visible,
        // so otherwise it keeps whatever visibility it already has.
        if (TextUtils.isEmpty(phoneNum)) {
            dialPhonebBtn.setVisibility(View.GONE);
        }
    }

    private void initLabelOrCard(final DynRetdataEntity retdataEntity) {
        // 绘制标签地图
        title.setText(retdataEntity.getName());
        // Index 0 is a map holding the avatar URL under "img", followed by one entry per label
        // string. DynamicLabelAdapter tells them apart by type: a String becomes text, anything
        // else is treated as the avatar map.
        ArrayList<Object> objects = new ArrayList<>();
        HashMap<Object, Object> dinamicMap = new HashMap<>();
        dinamicMap.put("img", retdataEntity.getImageurl());
        objects.add(0, dinamicMap);
        List<String> lable = retdataEntity.getLable();
        for (String l : lable) {
            objects.add(l);
        }
        DynamicLabelAdapter labelAdapter = new DynamicLabelAdapter(this, objects);
        dynamic_label.setAdapter(labelAdapter);
        // Opens on group 0, which holds objects 0–19: the avatar plus up to 19 labels.
        dynamic_label.setGroup(0, true);
        dynamic_label.setInnerPadding(40, 0, 40, 0);
        //设置随机布局规则
        dynamic_label.setRegularity(5, 5);

        // 绑定会员卡信息
        mCardEntitys = retdataEntity.getCard();
        // The first card is shown by default. The switch link appears only with two or more cards,
        // which is when mVipcards is built.
        final DynRetdataEntity.CardEntity cardEntity = mCardEntitys.get(0);
        tv_change_card.setVisibility(mCardEntitys.size() <= 1 ? View.GONE : View.VISIBLE);
        tv_vipcard.setText(getResources().getString(R.string.customer_vipcard, cardEntity.getVipCardId()));
        integral_value.setText(String.valueOf(cardEntity.getPoint()));
        stored_value.setText(String.valueOf(cardEntity.getStoredValue()));
        rebate_value.setText(String.valueOf(cardEntity.getRebate()));
        coupon_value.setText(String.valueOf(cardEntity.getCouponNum()));

        //设置营销标签
        List<String> tag = retdataEntity.getTag();
        // The marketing section is hidden when there are no tags; otherwise each tag becomes a
        // styled TextView in mFlowLayout.
        if (tag.size() == 0) ll_marketing.setVisibility(View.GONE);
        else ll_marketing.setVisibility(View.VISIBLE);
        // Tag padding: 8dp on the left and right, 4dp on the top and bottom, converted to pixels.
        int spaceL = D.dp2px(this, 8);
        int spaceT = D.dp2px(this, 4);

        for (String t : tag) {
            TextView tv = new TextView(this);
            tv.setText(t);
            tv.setTextSize(12);
            tv.setTextColor(getResources().getColor(R.color.amber_300));
            tv.setBackgroundResource(R.drawable.cus_dynamic_label);
            tv.setPadding(spaceL, spaceT, spaceL, spaceT);
            mFlowLayout.addView(tv);
        }


        // 会员卡列表
        if (mCardEntitys.size() > 1) {
            mVipcards = new String[mCardEntitys.size()];
            for (int i = 0; i < mCardEntitys.size(); i++) {
                mVipcards[i] = mCardEntitys.get(i).getVipCardId();
            }
        }


    }

    private void dialPhone(final String phoneNum) {
        // Asks for confirmation first. ACTION_CALL dials straight away rather than opening the
        // dialer, which requires the CALL_PHONE permission.
        T.showDialog(this, "是否拨打" + phoneNum + "?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum)));
            }
        }).setNegativeButton("取消", null).create().show();
    }

    @Override
    public void onClick(View view) {
        // The four figure tiles open CustomerExperience with the type strings "Point",
        // "StoredValue", "rebate" and "coupon".
        switch (view.getId()) {
            case R.id.dynamic_label:
                goDetails();
                break;
            case R.id.tv_add_label:
                goImpression();
                break;
            case R.id.tv_change_card:
                showCardList(mVipcards);
                break;
            case R.id.integral:
                goExperience("Point");
                break;
            case R.id.stored:
                goExperience("StoredValue");
                break;
            case R.id.rebate:
                goExperience("rebate");
                break;
            case R.id.coupon:
                goExperience("coupon");
                break;
            case R.id.dial_phone:
                // Both this case and send_msg read mRetdataEntity, which is set only by a
                // non-empty successful response.
                dialPhone(mRetdataEntity.getPhoneNum());
                break;
            case R.id.send_msg:
                Intent intent = new Intent(this, ChattingActivity.class);
                intent.putExtra("UserName", mRetdataEntity.getName());
                intent.putExtra("vipcode", vipcode);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * 显示卡列表
     *
     * @param items
     */
    private void showCardList(String[] items) {
        // The builder is created only once, so the item array passed on the first tap is the one
        // used for every later display.
        if (mCardListAlert == null) {
            mCardListAlert = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Copies the chosen card's point, stored value, rebate and coupon count, and
                    // its id, into the same views initLabelOrCard filled for card 0.
                    integral_value.setText(String.valueOf(mCardEntitys.get(which).getPoint()));
                    stored_value.setText(String.valueOf(mCardEntitys.get(which).getStoredValue()));
                    rebate_value.setText(String.valueOf(mCardEntitys.get(which).getRebate()));
                    coupon_value.setText(String.valueOf(mCardEntitys.get(which).getCouponNum()));
                    tv_vipcard.setText(getResources().getString(R.string.customer_vipcard, mCardEntitys.get(which).getVipCardId()));
                }
            });
        }
        mCardListAlert.show();
    }

    /**
     * 进入详情页
     */
    private void goDetails() {
        Intent intent = new Intent(this, CustomerInfoActivity.class);
        intent.putExtra("vipcode", vipcode);
        intent.putExtra("deptcode", common[0]);
        // Request code 1 has no branch in onActivityResult, so coming back from the details page
        // does not reload this screen.
        startActivityForResult(intent, 1);
    }

    /**
     * 进入印象页
     */
    private void goImpression() {
        Intent intent = new Intent(this, CustomerImpression.class);
        intent.putExtra("vipcode", vipcode);
        // Opens the impression page in editable mode; the add-label link that leads here is
        // visible only for the operator's own members.
        intent.putExtra("editable", true);
        startActivity(intent);
    }

    /**
     * 进入会员体验详情
     */
    private void goExperience(String typeCur) {
        Intent intent = new Intent(this, CustomerExperience.class);
        intent.putExtra("vipcode", vipcode);
        intent.putExtra("type", typeCur);
        startActivity(intent);
    }

    /**
     * @param checkEvent 事件编号
     */
    @Override
    public void onClickBtnEvent(String checkEvent, String noo, String title, Long interval) {
        // "Notrce" opens SendMsgActivity for a result, passing the button's noo, title and
        // interval and the vipcode under "vipcodestr"; an OK return then reloads the page. Any
        // other event opens the details page.
        if (checkEvent.equals("Notrce")) {
            Intent intent = new Intent();
            intent.setClass(this, SendMsgActivity.class);
            intent.putExtra("noo", noo);
            intent.putExtra("title", title);
            intent.putExtra("interval", interval);
            intent.putExtra("vipcodestr", vipcode);
            startActivityForResult(intent, SENDMSGREQUESTCODE);
        } else {
            goDetails();
        }
    }
}
