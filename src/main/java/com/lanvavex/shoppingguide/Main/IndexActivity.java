package com.lanvavex.shoppingguide.Main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Account.Account;
import com.lanvavex.shoppingguide.Account.Rush_List;
import com.lanvavex.shoppingguide.Customer.main.CustomerMainFragment;
import com.lanvavex.shoppingguide.Me.ChangeCompanyActivity;
import com.lanvavex.shoppingguide.Me.MeFragment;
import com.lanvavex.shoppingguide.Message.MessageFragment;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.StuffFragment;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.N;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;
import java.util.Map;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageBottomTabLayout;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class IndexActivity extends AppCompatActivity {
    public static IndexActivity instance = null;
    public boolean hasRush = false;

    private NavigationController mNavigationController;
    private String clientcode, deptcode, clientoperaterid;
    private boolean isForeground;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private int unreadmessage, unreadstuff;

    private MessageFragment messageFragment;
    private StuffFragment stuffFragment;
    private CustomerMainFragment customer;
    private Account account;
    private MeFragment meFragment;
    private FragmentManager mManager;
    private Fragment[] mFragments;

    private final String[] TITLES = {"消息", "店务", "会员", "结算", "我"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_index);
        SysApplication.getInstance().addActivity(this);

        final String deviceToken = DB_Get.getValue("UserInfo", "MobileTel");
        JPushInterface.setAlias(getApplicationContext(), deviceToken, null);

        instance = this;
        if (!U.isCompanyChosen()) {
            goChangeCompanyActivity();
            finish();
        } else {

            sendCertMsg();

            deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
            clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
            clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

            isForeground = true;
            PageBottomTabLayout tab = (PageBottomTabLayout) findViewById(R.id.layout_navbar);
            int checkedColor = ContextCompat.getColor(IndexActivity.this, R.color.indigo_500);
            mNavigationController = tab.material()
                    .addItem(R.drawable.nav_message, R.drawable.nav_message_selected, TITLES[0], checkedColor)
                    .addItem(R.drawable.me_myshop, R.drawable.store, TITLES[1], checkedColor)
                    .addItem(R.drawable.nav_customer, R.drawable.nav_customer_selected, TITLES[2], checkedColor)
                    .addItem(R.drawable.coin, R.drawable.coin_2, TITLES[3], checkedColor)
                    .addItem(R.drawable.nav_me, R.drawable.nav_me_selected, TITLES[4], checkedColor)
                    .build();
            mNavigationController.addTabItemSelectedListener(mOnTabItemSelectedListener);
            init();
            showUnread();
            receiverInit();
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        isForeground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {

        }
        isForeground = true;
        A.imageLoaderInit(getApplicationContext());
        showUnread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private void sendCertMsg() {
        params = D.getCommonParams(getApplicationContext());
        params.put("movephone", DB_Get.getValue("UserInfo", "UseID"));
        params.put("msgtext", A.getIMEI(IndexActivity.this));
        handler = new AsyncHttpResponseHandler();
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.SEND_CMPY_MSG, params, handler);
    }

    public void showUnread() {
        unreadmessage = DB_Get.getUnreadMessageNum(deptcode, clientcode);
        unreadstuff = DB_Get.getUnreadCompanyNoticeNum(clientcode) + DB_Get.getUnreadHelperNoticeNum(clientcode);
        mNavigationController.setMessageNumber(0, unreadmessage);
        mNavigationController.setMessageNumber(1, unreadstuff);

        showRush();
    }

    public void showRush() {
        mNavigationController.setHasMessage(3, hasRush);
    }

    private void init() {
        mFragments = new Fragment[5];
        messageFragment = new MessageFragment();
        stuffFragment = new StuffFragment();
        customer = new CustomerMainFragment();
        account = new Account();
        meFragment = new MeFragment();
        mFragments[0] = messageFragment;
        mFragments[1] = stuffFragment;
        mFragments[2] = customer;
        mFragments[3] = account;
        mFragments[4] = meFragment;
        A.imageLoaderInit(getApplicationContext());
        mManager = getSupportFragmentManager();
        FragmentTransaction transaction = mManager.beginTransaction();
        transaction.add(R.id.layout_content, messageFragment);
        transaction.add(R.id.layout_content, stuffFragment);
        transaction.add(R.id.layout_content, customer);
        transaction.add(R.id.layout_content, account);
        transaction.add(R.id.layout_content, meFragment);
        transaction.show(messageFragment);
        transaction.hide(stuffFragment);
        transaction.hide(customer);
        transaction.hide(account);
        transaction.hide(meFragment);
        transaction.commitAllowingStateLoss();
    }

    OnTabItemSelectedListener mOnTabItemSelectedListener = new OnTabItemSelectedListener() {
        @Override
        public void onSelected(int index, int old) {
            FragmentTransaction transaction = mManager.beginTransaction();
            for (int i = 0; i < mFragments.length; i++) {
                if (index == i) {
                    transaction.show(mFragments[i]);
                } else {
                    transaction.hide(mFragments[i]);
                }
            }
            transaction.commitAllowingStateLoss();
        }

        @Override
        public void onRepeat(int index) {

        }
    };

    private void goChangeCompanyActivity() {
        Intent intent = new Intent(IndexActivity.this, ChangeCompanyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "ChooseCompany");
        intent.putExtras(bundle);
        if (getIntent().getIntExtra("AutoChange", 0) == 1) {
            int position = 0;
            List<Map<String, String>> data = DB_Get.getBindCompanyItems("Binded");
            for (int i = 0; i < data.size(); i++) {
                Map<String, String> map = data.get(i);
                if (map.get("companyname").equals(getIntent().getStringExtra("companyname")) && map.get("deptname").equals(getIntent().getStringExtra("deptname"))) {
                    position = i;
                    break;
                }
            }
            intent.putExtra("AutoChange", getIntent().getIntExtra("AutoChange", 0));
            intent.putExtra("Position", position);
        }
        startActivity(intent);
    }

    private void receiverInit() {
        filter = new IntentFilter();
        filter.addAction("MESSAGE_RUSH");
        filter.setPriority(99);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent1) {
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(intent1.getExtras().getString("CONTENT"));
                if (jsonObject.get("type").getAsInt() == 1) {
                    hasRush = true;
                    showRush();
                    if (isForeground) {
                        N.showHiddenRushNotify(getApplicationContext());
                    }
                    if (!isForeground) {
                        Intent intent = new Intent(getApplicationContext(), Rush_List.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        N.showVisiableRushNotify(getApplicationContext(), "您有一条新的SSP待处理", 0, pendingIntent);
                    }
                }
            }
        };
        try {
            U.registerAppReceiver(this, receiver, filter);
        } catch (Exception e) {

        }
    }

    private void uploadSavedOrder(final String vipcardid, final String time, final String data) {
        RequestParams params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", vipcardid);
        params.put("day", time);
        params.put("str", data);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    DB_Clear.deleteRecord("SaleOrderSavedList", "time = ?", new String[]{time});
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.SAV_SALE_CHECKSTAND, params, handler);
    }
}
