/*
 * Shows an activity listing online orders under four status tabs. One POST returns all four lists
 * and their counts. onCreate binds the views, reads company codes and the filter (keywords plus
 * begin and end Calendar) from the intent, then calls dataInit. The request handler caches each
 * list, points DATA_CURRENT at the one matching TYPE_CURRENT, and refreshes the badges and the
 * list. Tab clicks only swap DATA_CURRENT and redraw, with no new request. Accepting an order
 * posts a status change and reloads; the filter, shipping and detail screens are started for a
 * result, and an OK result triggers another reload.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds one screen's state in fields shared by every callback. TYPE_CURRENT picks the tab,
 * DATA_CURRENT aliases one of the four cached arrays, and params, handler and client are replaced
 * by each request.
 */
public class SaleOrder extends AppCompatActivity {
    private 	TextView 				text_title;
    private RecyclerView	list;
    private 	TextView	nodata;
    private TextView tv_1,tv_2,tv_3,tv_4;
    private TextView tv_num_1,tv_num_2,tv_num_3,tv_num_4;
    private FrameLayout fl_1,fl_2,fl_3,fl_4;
    /**
     * Each tab N has two icons: the _1 drawable is used for the selected tab and the _0 one
     * otherwise, as navbarInit applies them.
     */
    private Drawable saleorder_1_0,saleorder_1_1,saleorder_2_0,saleorder_2_1,saleorder_3_0,
            saleorder_3_1,saleorder_4_0,saleorder_4_1;
    private	ImageView 				image_goback;
    private	ImageView 				image_filter;
    private 	RequestParams 			params;
    private 	AsyncHttpResponseHandler handler;
    private 	AsyncHttpClient 		client;
    private 	AVLoadingIndicatorView 	indicator;
    private	String					deptcode;
    private	String					clientcode;
    private	String					clientoperaterid;
    /**
     * Turns the begin and end Calendars into eight digits (year, month, day, each zero-padded) for
     * the request parameters.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    private	Calendar				begindate;
    private	Calendar				enddate;
    private	String					findkeys;
    /**
     * Set true only by a click on the second tab and false by the other three. It is passed to the
     * detail screen as "isDFY".
     */
    private boolean isDFY;
    /**
     * Starts at 0, the first tab, so the screen opens on that tab. It only ever holds one of the
     * four constants below.
     */
    private int TYPE_CURRENT=0;
    private static final int TYPE_WAITING_FOR_ACCEPT=0;
    private static final int TYPE_WAITING_FOR_DELIVER=1;
    private static final int TYPE_DELIVERED=2;
    private static final int TYPE_CLOSED=3;
    /**
     * The first object of the reply's num_msg array, holding the four counts that numInit reads.
     */
    private JsonObject DATA_NUM;
    private JsonArray DATA_WAITING_FOR_ACCEPT;
    private JsonArray DATA_WAITING_FOR_DELIVER;
    private JsonArray DATA_DELIVERED;
    private JsonArray DATA_CLOSED;
    /**
     * An alias of one of the four arrays above, not a copy. The adapter reads rows from it. It is
     * null until the first successful reply, which the adapter counts as empty.
     */
    private JsonArray DATA_CURRENT;
    private ListAdapter adapter;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity registration made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleorder);
        // Registers with SysApplication; onDestroy removes it again.
        SysApplication.getInstance().addActivity(this);

        text_title	= (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_filter= (ImageView) findViewById(R.id.action_pos1);
        tv_1=(TextView) findViewById(R.id.tv_1);
        tv_2=(TextView) findViewById(R.id.tv_2);
        tv_3=(TextView) findViewById(R.id.tv_3);
        tv_4=(TextView) findViewById(R.id.tv_4);
        tv_num_1=(TextView) findViewById(R.id.tv_num_1);
        tv_num_2=(TextView) findViewById(R.id.tv_num_2);
        tv_num_3=(TextView) findViewById(R.id.tv_num_3);
        tv_num_4=(TextView) findViewById(R.id.tv_num_4);
        fl_1=(FrameLayout) findViewById(R.id.fl_1);
        fl_2=(FrameLayout) findViewById(R.id.fl_2);
        fl_3=(FrameLayout) findViewById(R.id.fl_3);
        fl_4=(FrameLayout) findViewById(R.id.fl_4);
        saleorder_1_0=getResources().getDrawable(R.drawable.saleorder_1_0);
        saleorder_1_1=getResources().getDrawable(R.drawable.saleorder_1_1);
        saleorder_2_0=getResources().getDrawable(R.drawable.saleorder_2_0);
        saleorder_2_1=getResources().getDrawable(R.drawable.saleorder_2_1);
        saleorder_3_0=getResources().getDrawable(R.drawable.saleorder_3_0);
        saleorder_3_1=getResources().getDrawable(R.drawable.saleorder_3_1);
        saleorder_4_0=getResources().getDrawable(R.drawable.saleorder_4_0);
        saleorder_4_1=getResources().getDrawable(R.drawable.saleorder_4_1);
        indicator 	= (AVLoadingIndicatorView) findViewById(R.id.indicator);
        list 		= (RecyclerView) findViewById(R.id.list);
        nodata		= (TextView) findViewById(R.id.nodata);
        // The adapter is attached before any data arrives. getItemCount returns 0 while
        // DATA_CURRENT is null, so the list starts empty.
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter=new ListAdapter();
        list.setAdapter(adapter);

        // These three codes come from the "SelectedCompanyInfo" store and are sent with both the
        // load request and the status-change request.
        deptcode  		= DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode 		= DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid= DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        findkeys		= getIntent().getStringExtra("findkeys");
        // Both Calendars are cast from serializable extras. dataInit calls getTime on each, so the
        // launching intent must supply them.
        begindate		= (Calendar) getIntent().getSerializableExtra("begindate");
        enddate			= (Calendar) getIntent().getSerializableExtra("enddate");

        // Order matters: toolbar and tab bar are drawn, listeners are attached, and only then is
        // the request started.
        toolbarInit();
        navbarInit();
        controllerInit();
        dataInit();
    }

    private void toolbarInit(){
        text_title.setText("网上订单");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The filter icon opens SaleOrderFilter, seeded with the current filter values.
        image_filter.setVisibility(View.VISIBLE);
        image_filter.setImageResource(R.drawable.notice_typefilter);
        image_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goFilterActivity();
            }
        });
    }
    /**
     * Repaints all four tabs from TYPE_CURRENT: the selected one gets its _1 icon and indigo text,
     * the other three their _0 icon and grey. Each case sets all four tabs, so no earlier
     * highlight survives a switch.
     */
    private void navbarInit(){
        switch (TYPE_CURRENT){
            case TYPE_WAITING_FOR_ACCEPT:
                tv_1.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_1_1, null, null);
                tv_2.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_2_0, null, null);
                tv_3.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_3_0, null, null);
                tv_4.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_4_0, null, null);
                tv_1.setTextColor(getResources().getColor(R.color.indigo_500));
                tv_2.setTextColor(getResources().getColor(R.color.grey_600));
                tv_3.setTextColor(getResources().getColor(R.color.grey_600));
                tv_4.setTextColor(getResources().getColor(R.color.grey_600));
                break;
            case TYPE_WAITING_FOR_DELIVER:
                tv_1.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_1_0, null, null);
                tv_2.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_2_1, null, null);
                tv_3.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_3_0, null, null);
                tv_4.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_4_0, null, null);
                tv_1.setTextColor(getResources().getColor(R.color.grey_600));
                tv_2.setTextColor(getResources().getColor(R.color.indigo_500));
                tv_3.setTextColor(getResources().getColor(R.color.grey_600));
                tv_4.setTextColor(getResources().getColor(R.color.grey_600));
                break;
            case TYPE_DELIVERED:
                tv_1.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_1_0, null, null);
                tv_2.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_2_0, null, null);
                tv_3.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_3_1, null, null);
                tv_4.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_4_0, null, null);
                tv_1.setTextColor(getResources().getColor(R.color.grey_600));
                tv_2.setTextColor(getResources().getColor(R.color.grey_600));
                tv_3.setTextColor(getResources().getColor(R.color.indigo_500));
                tv_4.setTextColor(getResources().getColor(R.color.grey_600));
                break;
            case TYPE_CLOSED:
                tv_1.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_1_0, null, null);
                tv_2.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_2_0, null, null);
                tv_3.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_3_0, null, null);
                tv_4.setCompoundDrawablesWithIntrinsicBounds(null, saleorder_4_1, null, null);
                tv_1.setTextColor(getResources().getColor(R.color.grey_600));
                tv_2.setTextColor(getResources().getColor(R.color.grey_600));
                tv_3.setTextColor(getResources().getColor(R.color.grey_600));
                tv_4.setTextColor(getResources().getColor(R.color.indigo_500));
                break;
            default:break;
        }
    }
    /**
     * Each tab click does nothing when its tab is already selected. Otherwise it sets the type,
     * aliases that tab's cached array and repaints. No request is made: the arrays come from the
     * last reply, so before any reply they are null and the list shows the empty hint.
     */
    private void controllerInit(){
        fl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TYPE_CURRENT!=TYPE_WAITING_FOR_ACCEPT) {
                    TYPE_CURRENT=TYPE_WAITING_FOR_ACCEPT;
                    DATA_CURRENT=DATA_WAITING_FOR_ACCEPT;
                    isDFY=false;
                    navbarInit();
                    listInit();
                }
            }
        });
        fl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TYPE_CURRENT!=TYPE_WAITING_FOR_DELIVER) {
                    TYPE_CURRENT=TYPE_WAITING_FOR_DELIVER;
                    DATA_CURRENT=DATA_WAITING_FOR_DELIVER;
                    // Only this tab marks rows as awaiting shipment for the detail screen.
                    isDFY=true;
                    navbarInit();
                    listInit();
                }
            }
        });
        fl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TYPE_CURRENT!=TYPE_DELIVERED) {
                    TYPE_CURRENT=TYPE_DELIVERED;
                    DATA_CURRENT=DATA_DELIVERED;
                    isDFY=false;
                    navbarInit();
                    listInit();
                }
            }
        });
        fl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TYPE_CURRENT!=TYPE_CLOSED) {
                    TYPE_CURRENT=TYPE_CLOSED;
                    DATA_CURRENT=DATA_CLOSED;
                    isDFY=false;
                    navbarInit();
                    listInit();
                }
            }
        });
    }
    /**
     * Builds the load request from the common params plus company codes, formatted dates and
     * keywords, then posts it. It overwrites the shared params, handler and client fields and
     * makes a fresh client on each call. It is reached from onCreate, onResume, retries, a
     * successful status change and OK results.
     */
    private void dataInit(){
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        params.put("begindate", format.format(begindate.getTime()));
        params.put("enddate", format.format(enddate.getTime()));
        params.put("findkeys", findkeys);

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            }
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Ret_flag is read from the raw reply. Only "1" takes the success path; any other
                // value goes to onFailure with a null error, so the dialog shows the reply's
                // Ret_msg.
                String Ret_flag = D.getSingleKey(content, "Ret_flag");
                if (Ret_flag.equals("1")) {
                    JsonParser parser = new JsonParser();
                    // The parser reads the result of D.decode(content). It needs the keys djd_msg,
                    // dfy_msg, yfh_msg and ygb_msg as arrays, plus num_msg as an array whose first
                    // element is an object.
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    DATA_WAITING_FOR_ACCEPT = object.get("djd_msg").getAsJsonArray();
                    DATA_WAITING_FOR_DELIVER = object.get("dfy_msg").getAsJsonArray();
                    DATA_DELIVERED= object.get("yfh_msg").getAsJsonArray();
                    DATA_CLOSED = object.get("ygb_msg").getAsJsonArray();
                    DATA_NUM=object.get("num_msg").getAsJsonArray().get(0).getAsJsonObject();
                    // DATA_CURRENT still aliases an array from the previous reply. Re-pointing it
                    // at the fresh array for the current tab keeps the shown list in step with the
                    // reload. The default branch falls back to the first list.
                    switch (TYPE_CURRENT){
                        case TYPE_WAITING_FOR_ACCEPT:
                            DATA_CURRENT=DATA_WAITING_FOR_ACCEPT;
                            break;
                        case TYPE_WAITING_FOR_DELIVER:
                            DATA_CURRENT=DATA_WAITING_FOR_DELIVER;
                            break;
                        case TYPE_DELIVERED:
                            DATA_CURRENT=DATA_DELIVERED;
                            break;
                        case TYPE_CLOSED:
                            DATA_CURRENT=DATA_CLOSED;
                            break;
                        default:
                            DATA_CURRENT=DATA_WAITING_FOR_ACCEPT;
                            break;
                    }
                    // Badges are set before the list is refreshed; both read fields just assigned
                    // above.
                    numInit();
                    listInit();
                } else {
                    // The error is null here, so onFailure shows the Ret_msg value taken from the
                    // decoded reply.
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder.this);
                // A transport error shows its localized message; a server-side failure arrives
                // with a null error and shows the content text instead.
                if(error!=null) {
                    alert.setMessage(error.getLocalizedMessage());
                }else{
                    alert.setMessage(content);
                }
                // The dialog cannot be dismissed by back or an outside tap. The user must pick
                // retry, which reruns dataInit with rebuilt params, or exit, which finishes the
                // activity.
                alert.setCancelable(false);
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
                // The dialog is skipped when the activity is already finishing, since it could not
                // be shown on a closing window.
                if(!isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        // Timeout is 20000 ms, that is 20 seconds. The socket factory comes from
        // D.getSSLSocketFactory.
        client.setTimeout(20000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_SAL_OREDER_MANAGE, params, handler);
    }
    /**
     * Fills the four badges from DATA_NUM. Text is the count, or "..." above 99. Visibility is
     * decided separately: shown when the count is above 0, hidden otherwise. Example: 7 shows "7",
     * 150 shows "...", 0 hides the badge.
     */
    private void numInit(){
        int num_1=DATA_NUM.get("num_djd").getAsInt();
        int num_2=DATA_NUM.get("num_dfy").getAsInt();
        int num_3=DATA_NUM.get("num_yfh").getAsInt();
        int num_4=DATA_NUM.get("num_ygb").getAsInt();
        if(num_1>99){
            tv_num_1.setText("...");
        }else{
            tv_num_1.setText(num_1+"");
        }
        if(num_2>99){
            tv_num_2.setText("...");
        }else{
            tv_num_2.setText(num_2+"");
        }
        if(num_3>99){
            tv_num_3.setText("...");
        }else{
            tv_num_3.setText(num_3+"");
        }
        if(num_4>99){
            tv_num_4.setText("...");
        }else{
            tv_num_4.setText(num_4+"");
        }
        if(num_1>0){
            tv_num_1.setVisibility(View.VISIBLE);
        }else{
            tv_num_1.setVisibility(View.GONE);
        }
        if(num_2>0){
            tv_num_2.setVisibility(View.VISIBLE);
        }else{
            tv_num_2.setVisibility(View.GONE);
        }
        if(num_3>0){
            tv_num_3.setVisibility(View.VISIBLE);
        }else{
            tv_num_3.setVisibility(View.GONE);
        }
        if(num_4>0){
            tv_num_4.setVisibility(View.VISIBLE);
        }else{
            tv_num_4.setVisibility(View.GONE);
        }

    }
    /**
     * Caches one row's view lookups. ll_pos1, iv_pos1 and tv_pos1 make up the single action button
     * that viewInit configures per tab.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder{
        private CardView layout_root;
        private TextView text_time;
        private TextView text_orderid;
        private TextView text_getmethod;
        private TextView text_ordertype;
        private TextView text_customer;
        private TextView text_phone;
        private TextView text_pay;
        private TextView text_left;
        private LinearLayout ll_pos1;
        private ImageView iv_pos1;
        private TextView tv_pos1;
        public ListViewHolder(View itemView) {
            super(itemView);
            layout_root=(CardView) itemView.findViewById(R.id.layout_root);
            text_time=(TextView) itemView.findViewById(R.id.text_time);
            text_orderid=(TextView) itemView.findViewById(R.id.text_orderid);
            text_getmethod=(TextView) itemView.findViewById(R.id.text_getmethod);
            text_ordertype=(TextView) itemView.findViewById(R.id.text_ordertype);
            text_customer=(TextView) itemView.findViewById(R.id.text_customer);
            text_phone=(TextView) itemView.findViewById(R.id.text_phone);
            text_pay=(TextView) itemView.findViewById(R.id.text_pay);
            text_left=(TextView) itemView.findViewById(R.id.text_left);
            ll_pos1=(LinearLayout) itemView.findViewById(R.id.ll_pos1);
            iv_pos1=(ImageView) itemView.findViewById(R.id.iv_pos1);
            tv_pos1=(TextView) itemView.findViewById(R.id.tv_pos1);
        }
    }
    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder>{

        /**
         * Sets up the row's action button for the current tab: accept on the first tab, ship on
         * the second only when candelive, hidden otherwise. Holders are recycled, so each branch
         * sets visibility to keep a button hidden for one row from reappearing on another. Each
         * listener captures this row's orderid.
         */
        private void viewInit(ListViewHolder holder,final String orderid, boolean candelive){
            switch (TYPE_CURRENT){
                case TYPE_WAITING_FOR_ACCEPT:
                    holder.ll_pos1.setVisibility(View.VISIBLE);
                    holder.tv_pos1.setText("接单");
                    holder.iv_pos1.setImageResource(R.drawable.so_accept);
                    holder.ll_pos1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onActionSelect(TYPE_WAITING_FOR_ACCEPT,orderid);
                        }
                    });
                    break;
                case TYPE_WAITING_FOR_DELIVER:
                    // The ship button appears only for rows whose stat is 1.
                    holder.ll_pos1.setVisibility(candelive?View.VISIBLE:View.GONE);
                    holder.tv_pos1.setText("发运");
                    holder.iv_pos1.setImageResource(R.drawable.so_delive);
                    holder.ll_pos1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onActionSelect(TYPE_WAITING_FOR_DELIVER,orderid);
                        }
                    });
                    break;
                default:
                    holder.ll_pos1.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent but does not attach; the RecyclerView adds the row
            // itself.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorder_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Every field read below must be present in the row object, because each value is
            // converted straight away with getAs*.
            JsonObject data = DATA_CURRENT.get(position).getAsJsonObject();
            final String time=data.get("InputDate").getAsString();
            final String orderid=data.get("Tid").getAsString();
            final String getmethod=data.get("SendStat").getAsString();
            final String ordertype=data.get("T_Type").getAsString();
            // True only when stat equals 1; any other number disables shipping for this row.
            final boolean candelive=(data.get("stat").getAsInt()==1)?true:false;
            // Formats the customer as the nickname followed by the card id in square brackets.
            final String customer=data.get("VipNick").getAsString()+" ["+data.get("VipCardID").getAsString()+"]";
            final String phone=data.get("movephone").getAsString();
            Double paycash=data.get("TotleMoney").getAsDouble();
            Double paypoint=data.get("TotlePoint").getAsDouble();
            Double leftcash=data.get("endmoney").getAsDouble();
            Double leftpoint=data.get("endpoint").getAsDouble();
            // Builds the amount due from cash and points. Cash only gives "¥ 12.5"; points only
            // gives "300.0 积分"; both give "¥ 12.5 + 300.0 积分"; both zero fall back to "¥ 0.0".
            // Doubles always print with at least one decimal digit.
            String pay;
            if(paycash!=0&&paypoint==0){
                 pay="¥ "+paycash;
            }else if(paycash==0&&paypoint!=0){
                pay=paypoint+" 积分";
            }else if(paycash!=0&&paypoint!=0){
                pay="¥ "+paycash+" + "+paypoint+" 积分";
            }else{
                pay="¥ "+paycash;
            }
            // The remaining balance uses the same four cases as the amount due, applied to
            // endmoney and endpoint.
            String left;
            if(leftcash!=0&&leftpoint==0){
                left="¥ "+leftcash;
            }else if(leftcash==0&&leftpoint!=0){
                left=leftpoint+" 积分";
            }else if(leftcash!=0&&leftpoint!=0){
                left="¥ "+leftcash+" + "+leftpoint+" 积分";
            }else{
                left="¥ "+leftcash;
            }
            holder.text_time.setText(time);
            holder.text_orderid.setText(orderid);
            holder.text_ordertype.setText(ordertype);
            holder.text_getmethod.setText(getmethod);
            holder.text_customer.setText("会员："+customer);
            holder.text_phone.setText("电话："+phone);
            holder.text_pay.setText("应付："+pay);
            holder.text_left.setText("尾款："+left);
            // A tap on the card opens the detail screen with this row's order id and its
            // VipCardID.
            holder.layout_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goSaleOrderDetail(orderid,data.get("VipCardID").getAsString());
                }
            });
            viewInit(holder,orderid,candelive);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when DATA_CURRENT is null or serializes exactly as "[{}]", one empty
            // object. That way no row is bound from an object lacking the fields onBindViewHolder
            // reads.
            if((DATA_CURRENT==null)||(DATA_CURRENT!=null&&DATA_CURRENT.toString().equals("[{}]"))){
                return 0;
            }else{
                return DATA_CURRENT.size();
            }
        }
    }
    /**
     * Refreshes the adapter, then shows the tab-specific no-data hint when the count is zero or
     * hides it otherwise. Scrolling to 0 makes every tab switch or reload start at the top.
     */
    private void listInit(){
        adapter.notifyDataSetChanged();
        if(adapter.getItemCount() == 0){
            nodata.setVisibility(View.VISIBLE);
            String hint;
            switch (TYPE_CURRENT){
                case TYPE_WAITING_FOR_ACCEPT:
                    hint="该时间段内没有待接受订单";
                    break;
                case TYPE_WAITING_FOR_DELIVER:
                    hint="该时间段内没有待发运订单";
                    break;
                case TYPE_DELIVERED:
                    hint="该时间段内没有已发运订单";
                    break;
                case TYPE_CLOSED:
                    hint="该时间段内没有已关闭订单";
                    break;
                default:
                    hint="该时间段内没有待接受订单";
                    break;
            }
            nodata.setText(hint);
        }else{
            nodata.setVisibility(View.GONE);
        }
        list.scrollToPosition(0);
    }
    /**
     * For the accept type, asks for confirmation and then calls changeCheckStatus with flag "1".
     * For the ship type, opens the delivery-method chooser. Any other type does nothing.
     */
    private void onActionSelect(int type,final String orderid){
        switch (type){
            case TYPE_WAITING_FOR_ACCEPT:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("您确定要接受本订单吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeCheckStatus(orderid,	"1");
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!isFinishing()) {
                    alert.show();
                }
                break;
            case TYPE_WAITING_FOR_DELIVER:
                selectDeliveType(orderid);
                break;
            default:break;
        }

    }
    private void selectDeliveType(final String tid){
        // The chosen item's index, 0 or 1, is passed to Rush_Deliver as TYPE, so the order of
        // these two items defines those values.
        final CharSequence[] items=new CharSequence[]{"物流发运","上门自提"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goDeliverActivity(tid,which);
            }
        });
        if(!isFinishing()) {
            alert.show();
        }
    }
    private void goDeliverActivity(String tid,int type){
        Intent intent = new Intent(this, Rush_Deliver.class);
        intent.putExtra("TID",tid);
        intent.putExtra("TYPE",type);
        // Started with request code 1; an OK result makes onActivityResult reload the lists.
        intent.putExtra("CALL",1);
        startActivityForResult(intent, 1);
    }
    @Override
    protected void onResume() {
        // Reloads each time the activity comes to the foreground, with the current filter.
        super.onResume();
        dataInit();
    }
    /**
     * Posts a status change for one order, with a non-cancelable progress dialog shown in onStart
     * and dismissed in onFinish. Success reloads every list through dataInit, which again replaces
     * the shared params and handler. Failure offers a retry with the same tid and flag.
     */
    private void changeCheckStatus(final String tid,final String flag){
        final ProgressDialog progress=new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("tid", tid);
        params.put("flag", flag);

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // On any Ret_flag other than "1", the Ret_msg value is passed through D.decode and
                // wrapped in a Throwable, so the one-argument onFailure shows it as the localized
                // message.
                String Ret_flag = D.getSingleKey(content, "Ret_flag");
                if (Ret_flag.equals("1")) {
                    dataInit();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder.this);
                alert.setMessage(error.getLocalizedMessage());
                // Not cancelable: the user must choose retry, which reruns the same change, or
                // cancel, which only closes the dialog.
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeCheckStatus(tid,flag);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!isFinishing()) {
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
        client.post(API.UP_SAL_OREDER_MANAGE, params, handler);
    }
    /**
     * Passes the current filter and this activity's own "can" extra (default true) to
     * SaleOrderFilter under request code 0. onActivityResult reads the filter back from that
     * request.
     */
    private void goFilterActivity(){
        Intent intent = new Intent(this, SaleOrderFilter.class);
        intent.putExtra("begindate",begindate);
        intent.putExtra("enddate",enddate);
        intent.putExtra("findkeys",findkeys);
        intent.putExtra("can",getIntent().getBooleanExtra("can",true));
        startActivityForResult(intent, 0);
    }
    /**
     * Opens the order detail under request code 2, passing isDFY so the detail screen knows
     * whether the second tab was active.
     */
    private void goSaleOrderDetail(String id,String vipcard){
        Intent intent = new Intent(this, SaleOrderDetail.class);
        intent.putExtra("isDFY",isDFY);
        intent.putExtra("id",id);
        intent.putExtra("vipcard",vipcard);
        startActivityForResult(intent, 2);
    }
    /**
     * Acts only on RESULT_OK. Code 0 replaces keywords and dates from the returned intent and then
     * reloads, so that result must carry all three extras. Codes 1 and 2 reload with the unchanged
     * filter. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode==0) {
                findkeys = data.getStringExtra("findkeys");
                begindate = (Calendar) data.getSerializableExtra("begindate");
                enddate = (Calendar) data.getSerializableExtra("enddate");
                dataInit();
            }
            if(requestCode==1||requestCode==2){
                dataInit();
            }
        }
    }
}
