/*
 * Shows the grab orders on offer to the selected company's operator as a list, or shows a web page
 * instead when the launching intent carries a non-empty "LINK" extra. In list mode, every resume,
 * every pull-to-refresh and every "MESSAGE_RUSH" broadcast calls dataInit, which POSTs the company
 * codes to GET_GRAB_INFO and stores the returned array in data. A one-second CountDownTimer then
 * keeps calling listInit, which rebinds every row so each row's remaining time is recomputed from
 * the clock. The timer is stopped while the list scrolls, while a request runs and on pause, and
 * is started again afterwards. A Ret_flag of "2" opens the detail screen with request code 0, and
 * an OK result from it closes this screen too.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.N;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class Rush_List extends AppCompatActivity {

    private TextView text_title, nodata;
    private ImageView image_goback, image_menu;
    private WebView web;
    private RecyclerView list;

    /**
     * The "LINK" extra; when it is non-empty, the screen runs in web mode, where no request is
     * made and no receiver is registered.
     */
    private String link;
    private SwipeRefreshLayout swipe;

    private BroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * Ticks once a second to redraw the rows; it is created in onCreate before anything can start
     * or cancel it.
     */
    private CountDownTimer timer;

    /**
     * Null until the first response arrives, then replaced by each response; ItemAdapter reads it
     * directly.
     */
    private JsonArray data;
    private ItemAdapter adapter;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    /**
     * Read once in onCreate from the stored SelectedCompanyInfo and sent with every request.
     */
    private String deptcode, clientcode, clientoperaterid;
    private AVLoadingIndicatorView indicator;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_rush_list);

        SysApplication.getInstance().addActivity(this);

        web = (WebView) findViewById(R.id.web);
        link = getIntent().getStringExtra("LINK");

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_menu = (ImageView) findViewById(R.id.action_pos1);
        nodata = (TextView) findViewById(R.id.nodata);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        list = (RecyclerView) findViewById(R.id.list);
        adapter = new ItemAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Redrawing is paused while the list moves and resumed when it settles, so rows are not
        // rebound mid-scroll.
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    timer.start();
                } else {
                    timer.cancel();
                }
            }
        });

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataInit();
            }
        });

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        toolbarInit();
        timerInit();

        // Receiver and filter are only created here, so in web mode both stay null; the
        // registration calls in onResume and onPause swallow any exception.
        if (link != null && !link.equals("")) {
            webInit();
        } else {
            receiverInit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 comes only from goRushListDetailActivity, so an OK result from the detail
        // screen also closes this list.
        if (resultCode == RESULT_OK && requestCode == 0) {
            finish();
        }
    }

    private void toolbarInit() {
        text_title.setText("SSP抢单");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_menu.setVisibility(View.VISIBLE);
        image_menu.setImageResource(R.drawable.menu);
        image_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRushOrderActivity();
            }
        });
    }

    /**
     * Hides the list area and shows the indicator until the first page has finished loading, then
     * shows the web view instead.
     */
    private void webInit() {
        indicator.setVisibility(View.VISIBLE);
        swipe.setVisibility(View.GONE);

        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                web.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        web.loadUrl(link);
    }

    /**
     * Each call builds fresh params, handler and client, so overlapping triggers can send
     * overlapping requests.
     */
    private void dataInit() {
        params = D.getCommonParams(getApplicationContext());

        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

                // 进度指示器展现
                indicator.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                nodata.setVisibility(View.GONE);
                // 倒计时
                timer.cancel();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                swipe.setVisibility(View.VISIBLE);

                // "1" replaces data with the grab_msg array; "2" opens the detail screen with the
                // decoded Ret_msg as TID and type 1, leaving data unchanged; any other flag
                // empties the list.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);

                    data = object.get("grab_msg").getAsJsonArray();
                } else if (D.getSingleKey(content, "Ret_flag").equals("2")) {
                    goRushListDetailActivity(
                            D.decode(D.getSingleKey(content, "Ret_msg")), 1);
                } else {

                    data = new JsonArray();
                }
            }

            // Runs after both success and failure, so the indicator always clears and redrawing
            // resumes even when data was not changed.
            @Override
            public void onFinish() {
                super.onFinish();

                // 进度指示器消失
                indicator.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                swipe.setRefreshing(false);

                timer.start();
            }
        };

        client = new AsyncHttpClient();
        client.setTimeout(20 * 1000);
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.post(API.GET_GRAB_INFO, params, handler);
    }

    private void timerInit() {
        // A Long.MAX_VALUE duration means the timer effectively never ends, so onFinish has
        // nothing to do and only the 1000 ms ticks matter.
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                listInit();
            }

            @Override
            public void onFinish() {
            }
        };
    }

    /**
     * Rebinding all rows recomputes each row's "left" value, which is what makes the countdown
     * texts move.
     */
    private void listInit() {
        adapter.notifyDataSetChanged();

        // With data null or "[{}]", getItemCount returns 0 and the "no data" text is shown.
        nodata.setVisibility((adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Priority 333 puts this receiver ahead of lower-priority ones for the ordered "MESSAGE_RUSH"
     * broadcast, and abortBroadcast stops it going further.
     */
    private void receiverInit() {
        filter = new IntentFilter();
        filter.addAction("MESSAGE_RUSH");
        filter.setPriority(333);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dataInit();
                // The "CONTENT" extra must be a JSON object with an integer "type".
                showNotification(intent.getExtras().getString("CONTENT"));
                abortBroadcast();
            }
        };

        try {
            U.registerAppReceiver(this, receiver, filter);
        } catch (Exception e) {

        }
    }

    private void goRushListDetailActivity(String tid, int type) {
        Intent intent = new Intent(this, Rush_List_Detail.class);
        intent.putExtra("TID", tid);
        intent.putExtra("TYPE", type);
        startActivityForResult(intent, 0);
    }

    private void goRushOrderActivity() {
        Intent intent = new Intent(this, Rush_Mine.class);
        startActivity(intent);
    }

    private void showNotification(String content) {
        JsonParser parser = new JsonParser();
        // Only type 1 shows a notification; any other type just reloads the list.
        int type = ((JsonObject) parser.parse(content)).get("type").getAsInt();

        if (type == 1)
            N.showHiddenRushNotify(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering can throw when nothing is registered, as in web mode, so the exception is
        // ignored.
        timer.cancel();

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The redraw timer only restarts here once a response has filled data; before that there
        // are no rows to update.
        if (data != null)
            timer.start();

        // List mode reloads on every resume, including the first one straight after onCreate.
        if (link == null || link.equals(""))
            dataInit();

        // Clears IndexActivity's hasRush flag each time this screen comes to the front.
        if (IndexActivity.instance != null)
            IndexActivity.instance.hasRush = false;

        try {
            U.registerAppReceiver(this, receiver, filter);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.account_rush_list_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Every key read below must be present; Gson's get returns null for a missing key, and
            // the following getAs call then throws.
            JsonObject temp = data.get(position).getAsJsonObject();

            final String location, shop, date, tid, type;
            double val, dis, dd;
            int amount, left, release, countdown;

            location = D.decode(temp.get("shipaddress").getAsString());
            val = temp.get("money").getAsDouble();
            dis = temp.get("dis").getAsDouble();
            amount = temp.get("amount").getAsInt();
            dd = temp.get("bonusmoney").getAsDouble();
            shop = D.decode(temp.get("deptname").getAsString());
            date = temp.get("inputdate").getAsString();
            release = temp.get("releasedate").getAsInt();
            countdown = temp.get("countdown").getAsInt();
            // Seconds until the offer ends, from the release time plus the countdown minus the
            // current Unix time: with release 1000, countdown 300 and now 1200, left is 100; zero
            // or less shows the ended text.
            left = (int) (release + countdown - System.currentTimeMillis() / 1000);
            tid = temp.get("tid").getAsString();
            type = temp.get("type").getAsString();

            holder.location.setText(location);
            holder.val.setText("¥ " + val);
            // The "dis" value is scaled by ten before formatting, so 0.85 is shown as 8.5 followed
            // by the discount character.
            holder.dis.setText(D.priceFormat(0, 0, 10 * dis) + "折");
            holder.amount.setText(amount + "件（库存充足）");
            holder.dd.setText("¥" + dd);
            holder.shop.setText(shop);
            holder.date.setText(date);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timer.cancel();
                    goRushListDetailActivity(tid, 0);
                }
            });

            // Binding a "must" row stops the redraw timer, because such a row has no countdown;
            // scrolling to idle or the next response starts the timer again.
            if (type.equals("must")) {
                timer.cancel();

                holder.hint.setVisibility(View.GONE);

                holder.timer.setText("必接");
                holder.timer.setTextColor(getResources().getColor(R.color.red_500));
                holder.start.setText("点击接单");
            } else {
                holder.hint.setVisibility(View.VISIBLE);

                holder.timer.setText((left <= 0) ? "已结束" : D.getDuration(left, 1));
                holder.timer.setTextColor(getResources().getColor(R.color.green_600));
                holder.start.setText("点击抢单");
            }
        }

        @Override
        public int getItemCount() {
            // A list serialised as "[{}]" holds only an empty object, so it counts as no rows.
            return (data != null && !data.toString().equals("[{}]")) ? data.size() : 0;
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView location, timer, val, dis, amount, dd, shop, date, start;
        private ImageView hint;
        private LinearLayout root;

        public ItemViewHolder(View itemView) {
            super(itemView);

            location = (TextView) itemView.findViewById(R.id.location);
            timer = (TextView) itemView.findViewById(R.id.timer);
            val = (TextView) itemView.findViewById(R.id.val);
            dis = (TextView) itemView.findViewById(R.id.dis);
            amount = (TextView) itemView.findViewById(R.id.amount);
            dd = (TextView) itemView.findViewById(R.id.dd);
            shop = (TextView) itemView.findViewById(R.id.shop);
            date = (TextView) itemView.findViewById(R.id.date);
            start = (TextView) itemView.findViewById(R.id.hint_start);

            hint = (ImageView) itemView.findViewById(R.id.hint_timer);

            root = (LinearLayout) itemView.findViewById(R.id.root);
        }
    }
}
