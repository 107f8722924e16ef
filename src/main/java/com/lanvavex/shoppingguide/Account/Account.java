/*
 * Fragment for the settlement tab. It fetches today's figures from one endpoint with type "oper"
 * for the operator and, for department managers, also type "shop" for the store. Each successful
 * response fills a matching set of cached fields: a basic object plus shop and pk ranking arrays.
 * The isOper flag decides which set loadOperData or loadShopData draws into the shared views.
 * Loads are started from onResume, from swipe-to-refresh and when the fragment is unhidden. A
 * "MESSAGE_RUSH" broadcast receiver toggles a hint from IndexActivity.instance.hasRush, and the
 * remaining buttons launch other screens, some with extras built here.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide_new.activities.DinBuHuoActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Views are bound in onActivityCreated and data is loaded from onResume onward, so every request
 * handler and click listener can assume the view fields are already set.
 */
public class Account extends Fragment
{
    private TextView text_title;
    private ImageView image_scan;
    private TextView go_gift;
    private TextView go_presale;
    private TextView go_accountlist;
    private TextView go_cashier;
    private TextView go_saleorder;
    private TextView go_rush;
    private TextView go_rushrec;
    private TextView go_dbhpt;
    private ImageView image_object;
    private TextView text_goal;
    private TextView text_finish;
    private TextView text_shopno;
    private TextView text_pkno;
    private TextView text_val;
    private TextView text_cashier;
    private TextView text_presale;
    private TextView text_rush;
    private TextView hint_rush;
    private TextView text_saleorder;
    private TextView text_gift;
    private RelativeLayout layout_view;
    private LinearLayout layout_shop;
    private LinearLayout layout_pk;
    private TextView action_change;
    private SwipeRefreshLayout swipe;
    private ItemAdapter adapter_shop;
    private ItemAdapter adapter_pk;

    /**
     * Read once in onActivityCreated from the "SelectedCompanyInfo" record and sent with every
     * settlement request; nothing else in this class re-reads them.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    /**
     * True while operator figures are shown. Both success handlers consult this flag rather than
     * their own request type, so a late response redraws whichever view the user currently has
     * selected.
     */
    private boolean isOper = true;
    /**
     * The oper_* fields hold the first basic_msg element and the shop_msg and pk_msg arrays from
     * the last successful "oper" response. They stay null until that response arrives, and the
     * load methods and click handlers check for that.
     */
    private JsonObject oper_basic;
    private JsonArray oper_shop;
    private JsonArray oper_pk;
    /**
     * Same as the oper_* fields, but filled from the last successful "shop" response; only
     * requested for managers in viewInit and on every unhide.
     */
    private JsonObject shop_basic;
    private JsonArray shop_shop;
    private JsonArray shop_pk;
    /**
     * These three are overwritten by each init call; a request already posted keeps its own
     * handler object, so reusing the fields does not cancel or redirect it.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private BroadcastReceiver receiver;
    private IntentFilter filter;

    /**
     * Set from "ordersurl" by whichever load method drew last; while it is empty, the go_dbhpt
     * button shows a toast instead of opening the platform screen.
     */
    private String mOrdersUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.account_fragment,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        text_title = (TextView)getView().findViewById(R.id.text_title);
        image_scan = (ImageView)getView().findViewById(R.id.action_goBack);
        go_gift = (TextView)getView().findViewById(R.id.go_gift);
        go_presale = (TextView)getView().findViewById(R.id.go_presale);
        go_accountlist = (TextView)getView().findViewById(R.id.go_accountlist);
        go_cashier = (TextView)getView().findViewById(R.id.go_cashier);
        go_saleorder = (TextView)getView().findViewById(R.id.go_saleorder);
        go_rush = (TextView)getView().findViewById(R.id.go_rush);
        go_rushrec = (TextView)getView().findViewById(R.id.go_rushrec);
        go_dbhpt = (TextView)getView().findViewById(R.id.go_dbhpt);

        go_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goGiftActivity();
            }
        });
        go_presale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPresaleActivity();
            }
        });
        go_accountlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAccountListActivity();
            }
        });
        go_cashier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCashierActivity();
            }
        });
        go_saleorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSaleOrderActivity();
            }
        });
        go_rush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oper_basic is null until the first operator response, so taps before then do
                // nothing; the link always comes from the operator data, even in shop mode.
                if(oper_basic !=null)
                {
                    goRushListActivity(oper_basic.get("link").getAsString());
                }
            }
        });
        go_rushrec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSSPRecMenu();
            }
        });
        go_dbhpt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards against tapping before any load method has copied "ordersurl" into
                // mOrdersUrl.
                if (!TextUtils.isEmpty(mOrdersUrl))
                {
                    DinBuHuoActivity.startActivity(getActivity(), mOrdersUrl);
                }
                else
                {
                    Toast.makeText(getContext(), "平台地址未加载完成", Toast.LENGTH_SHORT).show();
                }
            }
        });

        image_object = (ImageView)getView().findViewById(R.id.image_object);
        text_goal = (TextView)getView().findViewById(R.id.text_goal);
        text_finish = (TextView)getView().findViewById(R.id.text_finish);
        text_shopno = (TextView)getView().findViewById(R.id.text_shopno);
        text_pkno = (TextView)getView().findViewById(R.id.text_pkno);
        text_val = (TextView)getView().findViewById(R.id.text_val);
        text_cashier = (TextView)getView().findViewById(R.id.text_cashier);
        text_presale = (TextView)getView().findViewById(R.id.text_presale);
        text_rush = (TextView)getView().findViewById(R.id.text_rush);
        hint_rush = (TextView)getView().findViewById(R.id.hint_rush);
        text_saleorder = (TextView)getView().findViewById(R.id.text_saleorder);
        text_gift = (TextView)getView().findViewById(R.id.text_gift);
        layout_view = (RelativeLayout)getView().findViewById(R.id.layout_view);
        layout_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPerformanceDetail();
            }
        });
        layout_shop = (LinearLayout)getView().findViewById(R.id.layout_shop);
        layout_pk = (LinearLayout)getView().findViewById(R.id.layout_pk);
        action_change = (TextView)getView().findViewById(R.id.action_change);
        swipe = (SwipeRefreshLayout)getView().findViewById(R.id.swipe);
        // A pull re-runs the full load; the spinner is switched off in each request handler's
        // onFinish.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                viewInit();
            }
        });

        // These values come from the locally stored company selection and are sent unchanged as
        // request parameters.
        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

        // The receiver is registered here at creation and again each time the fragment is
        // unhidden; onHiddenChanged and onDestroyView unregister it.
        initToolbar();
        receiverInit();
    }

    private void initToolbar()
    {

        text_title.setText("结算");
        image_scan.setVisibility(View.VISIBLE);
        image_scan.setImageResource(R.drawable.index_scan);
        image_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                goScanActivity();
            }
        });
    }

    private void goScanActivity()
    {
        Intent intent = new Intent(getActivity(),CodeScanner.class);
        // The scanner is told TYPE 2; how that value is interpreted lives in CodeScanner.
        intent.putExtra("TYPE",2);
        startActivity(intent);
    }

    /**
     * Managers issue both the oper and shop requests, others only the oper request with the toggle
     * hidden. The two responses can arrive in either order, and each redraws per isOper, so the
     * later one wins. For example, a manager in shop mode whose oper reply comes first gets
     * loadShopData with shop_basic still null: only the click listeners are set, and the texts
     * wait for the shop reply.
     */
    private void viewInit()
    {
        if(U.isDeptManager())
        {
            operDataInit();
            shopDataInit();
            action_change.setVisibility(View.VISIBLE);
        }
        else
        {
            operDataInit();
            action_change.setVisibility(View.GONE);
        }

        // The listener is re-set on every viewInit. The switch redraws from cached fields without
        // a new request; if shop_basic is still null, the texts keep operator values while isOper
        // becomes false.
        action_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(isOper) {
                    loadShopData();
                    isOper = false;
                }
                else {
                    loadOperData();
                    isOper = true;
                }
            }
        });

        // Refreshes the rush hint alongside the data, so it is current even if no broadcast
        // arrived while the fragment was away.
        showRush();
    }

    /**
     * Posts type "oper" and caches the reply. This is the only place the shop and pk adapters are
     * built; the shop-mode dialogs create fresh adapters on each click instead.
     */
    private void operDataInit()
    {
        params = D.getCommonParams(getContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("type","oper");

        handler = new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                super.onSuccess(content);

                // Any Ret_flag other than "1" leaves the cached data and the views as they were;
                // only the spinner is stopped in onFinish.
                String code = D.getSingleKey(content,"Ret_flag");
                if(code.equals("1"))
                {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);

                    // Only the first element of basic_msg is read, so the reply is expected to
                    // carry at least one object there.
                    oper_basic = object.get("basic_msg").getAsJsonArray().get(0).getAsJsonObject();
                    oper_shop = object.get("shop_msg").getAsJsonArray();
                    oper_pk = object.get("pk_msg").getAsJsonArray();
                    adapter_shop = new ItemAdapter(oper_shop);
                    adapter_pk = new ItemAdapter(oper_pk);

                    // Redraws according to the current mode rather than the request type, so an
                    // oper reply in shop mode repaints the shop figures.
                    if(isOper) {
                        loadOperData();
                    }
                    else {
                        loadShopData();
                    }

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                swipe.setRefreshing(false);
            }
        };

        client = new AsyncHttpClient();
        // Ten-second timeout (10000 ms); requests go through the SSL socket factory that D
        // supplies.
        client.setTimeout(10000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_SETTLEMENT_INFO,params,handler);
    }

    /**
     * Posts type "shop" with the same parameters and endpoint as operDataInit, and caches the
     * reply in the shop_* fields without building adapters.
     */
    private void shopDataInit()
    {
        params = D.getCommonParams(getContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("type","shop");

        handler = new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                super.onSuccess(content);

                String code = D.getSingleKey(content,"Ret_flag");
                if(code.equals("1"))
                {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);

                    shop_basic = object.get("basic_msg").getAsJsonArray().get(0).getAsJsonObject();
                    shop_shop = object.get("shop_msg").getAsJsonArray();
                    shop_pk = object.get("pk_msg").getAsJsonArray();
                    shop_pk = object.get("pk_msg").getAsJsonArray();

                    // Same mode-driven redraw as in operDataInit, so either reply can be the one
                    // that updates the screen.
                    if(isOper) {
                        loadOperData();
                    }
                    else {
                        loadShopData();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                swipe.setRefreshing(false);
            }
        };

        client = new AsyncHttpClient();
        client.setTimeout(10000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_SETTLEMENT_INFO,params,handler);
    }

    /**
     * Builds the filter and receiver once; onHiddenChanged reuses both objects to register again.
     * Priority 98 only affects ordering for ordered broadcasts of this action. If registration
     * throws, the hint is still refreshed by viewInit.
     */
    private void receiverInit()
    {
        filter = new IntentFilter();
        filter.addAction("MESSAGE_RUSH");
        filter.setPriority(98);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showRush();
            }
        };
        try
        {
            U.registerAppReceiver(getContext(), receiver, filter);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Draws operator figures into the shared views. For example, sendbill 0 shows "SSP未授权",
     * onlineorder 3 shows "3单待处理", and Gift 0 leaves the gift text empty. The two ranking click
     * listeners are replaced even when oper_basic is null, so the last mode drawn decides which
     * arrays the dialogs show.
     */
    private void loadOperData()
    {
        if(oper_basic!=null)
        {
            image_object.setImageResource(R.drawable.nav_me);
            action_change.setText("查看店铺");
            text_goal.setText("今日个人指标 ¥ "+oper_basic.get("indicators").getAsString());
            text_finish.setText("¥ "+oper_basic.get("achieve").getAsString());
            text_shopno.setText(oper_basic.get("shopranking").getAsString());
            text_pkno.setText(oper_basic.get("pkranking").getAsString());
            text_val.setText(oper_basic.get("completion").getAsString());
            text_cashier.setText("¥ "+oper_basic.get("salemoney").getAsString());
            text_presale.setText("¥ "+oper_basic.get("premoney").getAsString());
            text_rush.setText(oper_basic.get("sendbill").getAsInt()==0?"SSP未授权":"");
            text_saleorder.setText(oper_basic.get("onlineorder").getAsInt()==0?"":oper_basic.get("onlineorder").getAsInt()+"单待处理");
            text_gift.setText(oper_basic.get("Gift").getAsInt()==0?"":"已发放"+oper_basic.get("Gift").getAsInt()+"件");
            mOrdersUrl = oper_basic.get("ordersurl").getAsString();
        }

        layout_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(oper_shop!=null)
                {
                    // Inflated with a null root because the dialog supplies the parent; the list
                    // shares the adapter built in operDataInit.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.account_rank,null,false);
                    RecyclerView list = (RecyclerView)view.findViewById(R.id.list);
                    list.setHasFixedSize(true);
                    list.setLayoutManager(new LinearLayoutManager(getContext()));
                    list.setAdapter(adapter_shop);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setView(view);
                    // Showing a dialog on a finishing activity fails with a window token error, so
                    // the dialog is skipped then.
                    if(!getActivity().isFinishing()) {
                        alert.show();
                    }
                }
            }
        });
        layout_pk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oper_pk is null until the first successful oper reply, so the tap is ignored
                // before that.
                if(oper_pk!=null)
                {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.account_rank,null,false);
                    RecyclerView list = (RecyclerView)view.findViewById(R.id.list);
                    list.setHasFixedSize(true);
                    list.setLayoutManager(new LinearLayoutManager(getContext()));
                    list.setAdapter(adapter_pk);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setView(view);
                    if(!getActivity().isFinishing()) {
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * Mirror of loadOperData for the shop_* cache, with the store icon and the label for switching
     * back to personal figures. Adapters are created per click here, so each dialog reflects the
     * shop arrays current at tap time.
     */
    private void loadShopData()
    {
        if(shop_basic!=null)
        {
            image_object.setImageResource(R.drawable.me_myshop);
            action_change.setText("查看个人");
            text_goal.setText("今日店铺指标 ¥ "+shop_basic.get("indicators").getAsString());
            text_finish.setText("¥ "+shop_basic.get("achieve").getAsString());
            text_shopno.setText(shop_basic.get("shopranking").getAsString());
            text_pkno.setText(shop_basic.get("pkranking").getAsString());
            text_val.setText(shop_basic.get("completion").getAsString());
            text_cashier.setText("¥ "+shop_basic.get("salemoney").getAsString());
            text_presale.setText("¥ "+shop_basic.get("premoney").getAsString());
            text_rush.setText(shop_basic.get("sendbill").getAsInt()==0?"SSP未授权":"");
            text_saleorder.setText(shop_basic.get("onlineorder").getAsInt()==0?"":shop_basic.get("onlineorder").getAsInt()+"单待处理");
            text_gift.setText(shop_basic.get("Gift").getAsInt()==0?"":"已发放"+shop_basic.get("Gift").getAsInt()+"件");
            mOrdersUrl = shop_basic.get("ordersurl").getAsString();
        }

        layout_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(shop_shop!=null)
                {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.account_rank,null,false);
                    RecyclerView list = (RecyclerView)view.findViewById(R.id.list);
                    list.setLayoutManager(new LinearLayoutManager(getContext()));
                    list.setAdapter(new ItemAdapter(shop_shop));

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setView(view);
                    if(!getActivity().isFinishing()) {
                        alert.show();
                    }
                }
            }
        });
        layout_pk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shop_pk stays null for non-managers until an unhide triggers shopDataInit, so
                // the tap does nothing before that.
                if(shop_pk!=null)
                {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.account_rank,null,false);
                    RecyclerView list = (RecyclerView)view.findViewById(R.id.list);
                    list.setLayoutManager(new LinearLayoutManager(getContext()));
                    list.setAdapter(new ItemAdapter(shop_pk));

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setView(view);
                    if(!getActivity().isFinishing()) {
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * Two-item chooser: index 0 opens Rush_Mine and any other index opens Rush_Pub.
     */
    private void showSSPRecMenu()
    {
        CharSequence[] items = {"我抢到的","我发布的"};
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which==0)
                {
                    goRushOrderActivity();
                }
                else
                {
                    goRushPubActivity();
                }
            }
        });

        if(!getActivity().isFinishing())
        {
            alert.show();
        }
    }

    private void goGiftActivity()
    {
        Intent intent = new Intent(getContext(),Gift.class);
        startActivity(intent);
    }

    private void goPresaleActivity()
    {
        Intent intent = new Intent(getContext(),PresaleList.class);
        startActivity(intent);
    }

    private void goAccountListActivity()
    {
        Intent intent = new Intent(getContext(),AccountStatement.class);
        startActivity(intent);
    }

    private void goCashierActivity()
    {
        Intent intent = new Intent(getContext(),Cashier.class);
        startActivity(intent);
    }

    /**
     * Both calendars hold the current time of day, and the begin date is shifted 90 days back.
     * Calendar is Serializable, so the objects travel whole in the intent extras.
     */
    private void goSaleOrderActivity()
    {
        Calendar begindate = Calendar.getInstance();
        Calendar enddate = Calendar.getInstance();

        begindate.add(Calendar.DATE,-90);

        Intent intent = new Intent(getContext(),SaleOrder.class);
        intent.putExtra("findkeys","");
        intent.putExtra("begindate",begindate);
        intent.putExtra("enddate",enddate);
        intent.putExtra("can",true);
        startActivity(intent);
    }

    /**
     * LINK is only attached when sendbill is 0; otherwise Rush_List starts with no link. The
     * caller has already checked that oper_basic is non-null. Clearing hasRush does not hide
     * hint_rush right away; the hint changes on the next showRush call, for example from onResume.
     */
    private void goRushListActivity(String url)
    {
        Intent intent = new Intent(getContext(),Rush_List.class);

        if(oper_basic.get("sendbill").getAsInt()==0)
        {
            intent.putExtra("LINK",D.decode(url));
        }
        startActivity(intent);
        if(IndexActivity.instance!=null) {
            IndexActivity.instance.hasRush = false;
        }
    }

    private void goRushOrderActivity()
    {
        Intent intent = new Intent(getContext(),Rush_Mine.class);
        startActivity(intent);
    }

    private void goRushPubActivity()
    {
        Intent intent = new Intent(getContext(),Rush_Pub.class);
        startActivity(intent);
    }

    /**
     * Passes the mode as a boolean TYPE plus today's date as an eight-digit year-month-day string.
     */
    private void goAccountInfoActivity()
    {
        Intent intent = new Intent(getContext(), Account_Info.class);
        intent.putExtra("TYPE",isOper);
        intent.putExtra("DATE",new SimpleDateFormat("yyyyMMdd").format(new Date()));
        startActivity(intent);
    }

    /**
     * Unlike the Account_Info launch, TYPE here is the string "oper" or "shop", the same values
     * used for the request type.
     */
    private void goPerformanceDetail()
    {
        Intent intent = new Intent(getContext(),PerformanceDetail.class);
        intent.putExtra("TYPE",isOper?"oper":"shop");
        intent.putExtra("DATE",new SimpleDateFormat("yyyyMMdd").format(new Date()));
        startActivity(intent);
    }

    /**
     * Called by the receiver and by viewInit. It does nothing while IndexActivity.instance is
     * null, leaving the hint as it was.
     */
    public void showRush()
    {
        if(IndexActivity.instance!=null)
        {
            hint_rush.setVisibility(IndexActivity.instance.hasRush ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adapts one ranking JsonArray. Each element must carry "ranking", "opername" and "results";
     * the name is passed through D.decode before display.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder>
    {
        private JsonArray data;

        private ItemAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.account_item,parent,false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position)
        {
            JsonObject temp = data.get(position).getAsJsonObject();
            String rank = temp.get("ranking").getAsString();
            String name = D.decode(temp.get("opername").getAsString());
            String ache = temp.get("results").getAsString();

            holder.rank.setText(rank);
            holder.name.setText(name);
            holder.ache.setText("¥ "+ache);

            int color;
            // Colouring follows list position, not the ranking value, so the first three rows get
            // distinct colours even if the server's order differs.
            switch(position)
            {
                case 0:color = getResources().getColor(R.color.yellow_900);break;
                case 1:color = getResources().getColor(R.color.blue_grey_300);break;
                case 2:color = getResources().getColor(R.color.brown_300);break;
                default:color = getResources().getColor(R.color.grey_400);break;
            }
            holder.rank.setBackgroundColor(color);
        }

        @Override
        public int getItemCount() {
            // A null array or the literal "[{}]" (one empty object) yields zero rows, so a
            // placeholder reply never reaches onBindViewHolder and its get("ranking").
            return data!=null && !data.toString().equals("[{}]")?data.size():0;
        }
    }

    /**
     * Caches the three text views of one account_item row so binding avoids repeated lookups.
     */
    private class  ItemViewHolder extends RecyclerView.ViewHolder
    {
        private TextView rank;
        private TextView name;
        private TextView ache;

        public ItemViewHolder(View itemView)
        {
            super(itemView);
            rank = (TextView)itemView.findViewById(R.id.rank);
            name = (TextView)itemView.findViewById(R.id.name);
            ache = (TextView)itemView.findViewById(R.id.ache);
        }
    }

    /**
     * On show, it reloads through viewInit, registers the receiver again and requests shop data,
     * whatever the user's role. On hide, it unregisters. Unregistering a receiver that is not
     * registered throws IllegalArgumentException, which the catch absorbs.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(!hidden)
        {
            viewInit();
        }
        try
        {
            if (hidden)
            {
                getContext().unregisterReceiver(receiver);
            }
            else
            {
                U.registerAppReceiver(getContext(), receiver, filter);
                shopDataInit();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Unregisters before the view is torn down; the catch covers the case where hiding already
     * removed the receiver.
     */
    @Override
    public void onDestroyView()
    {
        try
        {
            getContext().unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
        }
        super.onDestroyView();
    }

    /**
     * Every resume reloads the figures and the rush hint, so returning from any launched screen
     * shows fresh data.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewInit();
    }
}
