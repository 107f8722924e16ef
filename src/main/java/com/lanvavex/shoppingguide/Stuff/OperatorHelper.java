/*
 * Shows a paged list of notices for the selected client, fetched from the server, with a type
 * filter, pull-to-refresh, load-more on scroll, a mark-all-read button and tap-to-open. dataInit
 * posts the client codes, the current type filter and the page window, then stores the returned
 * rows in the shared data array; listInit tells ListAdapter to redraw from that array. Tapping a
 * row goes through post, which first marks an unread notice read on the server and lowers the
 * local unread count, then goAdapter opens a screen chosen by the row's SvcHtype. The params,
 * handler and client fields are overwritten by every request. onCreate must bind the views and
 * read the client codes before the first dataInit, because every request reads them.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.lanvavex.shoppingguide.Customer.CustomerBirthday;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Me.BalanceInfo;
import com.lanvavex.shoppingguide.Me.MeFragment;
import com.lanvavex.shoppingguide.Me.RedPacket;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.UnknownHostException;

/**
 * Activity that owns the list, its paging state and every request. Each handler callback touches
 * views directly, so they all assume the activity's views are still bound.
 */
public class OperatorHelper extends AppCompatActivity {
    private TextView text_title;
    private ImageView image_goback, image_filter;
    private SwipeRefreshLayout swipe;
    private FrameLayout allReadWrap;
    private TextView allUnReadNum;
    private TextView btnReadAll;
    private AVLoadingIndicatorView indicator;
    private TextView nodata;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;

    private ProgressDialog progress;

    /**
     * Shared by all requests and replaced on each one. A request already in flight keeps the
     * handler object it was started with, so reassigning these fields does not redirect its
     * callbacks.
     */
    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;

    /**
     * Rows currently shown. dataInit replaces this array on a fresh load and appends to it on
     * load-more. The filter dialog swaps in an empty array before it reloads.
     */
    private JsonArray data = new JsonArray();
    private ListAdapter adapter = new ListAdapter();
    private String deptcode, clientcode, clientoperaterid;
    /**
     * Value sent as the "type" request parameter. An empty string is what filter option 0 and the
     * default case set.
     */
    private String type = "";
    /**
     * page is the highest page loaded so far and count is the page size. Reloads ask for page 1
     * with page*count rows so that every loaded row comes back in one request. For example, after
     * three pages of 10 the reload asks for pagenum 1 and pagecount 30.
     */
    private int page = 1, count = 10;
    /**
     * Local unread count last read by unReadAllInit. It decides whether the mark-all-read banner
     * is shown.
     */
    private int mUnreadoph;

    /**
     * Pairs with the addActivity call in onCreate, so the activity is removed from
     * SysApplication's list when it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_operatorhelper);
        SysApplication.getInstance().addActivity(this);

        // Views must be bound before toolbarInit, controllerInit and dataInit, since those methods
        // and the request callbacks use them.
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_filter = (ImageView) findViewById(R.id.action_pos1);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        allReadWrap = (FrameLayout) findViewById(R.id.all_readWrap);
        allUnReadNum = (TextView) findViewById(R.id.all_unReadNum);
        btnReadAll = (TextView) findViewById(R.id.btn_read_all);

        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        nodata = (TextView) findViewById(R.id.hint_nodata);
        list = (RecyclerView) findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);

        // These three codes are sent with every request, so they must be read before the first
        // dataInit. The key "ClienCode" is used exactly as written.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("\u6b63\u5728\u9a8c\u8bc1\u4f1a\u5458\u8d44\u6599...");

        toolbarInit();
        controllerInit();
        // Loads the first page. onResume runs right after onCreate and issues its own reload of
        // page*count rows.
        dataInit(1, count, true, false);
    }

    /**
     * Reads the unread count stored locally for clientcode. The banner is hidden when the count is
     * zero or less; otherwise it shows the count and wires the button. The click listener is set
     * again on each call and replaces the previous one.
     */
    private void unReadAllInit() {

        mUnreadoph = DB_Get.getUnreadHelperNoticeNum(clientcode);

        if (mUnreadoph <= 0) {
            allReadWrap.setVisibility(View.GONE);
        } else {
            allReadWrap.setVisibility(View.VISIBLE);
            allUnReadNum.setText("\u672a\u8bfb\u6d88\u606f\u5171\uff1a" + mUnreadoph + "\u6761");

            btnReadAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initReadAll();
                }
            });
        }

    }

    /**
     * Writes "0" into unreadnum of the RecentChat row whose vipcode is S002, then asks
     * IndexActivity.instance to redraw its unread display. This needs IndexActivity.instance to be
     * non-null.
     */
    private void makeUnreadAsZero() {
        DB_Update.updateValue("RecentChat", "unreadnum", "0", "vipcode = ?", new String[]{"S002"}, false);
        IndexActivity.instance.showUnread();
    }

    /**
     * Asks the server to mark all of this client's notices as read. Unlike the list request, it
     * uses capitalised parameter keys. Only a Ret_flag of "1" changes anything: the local count is
     * zeroed, the loaded rows are reloaded and the banner is hidden. Any other flag leaves the
     * screen as it is.
     */
    private void initReadAll() {
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", clientcode);
        params.put("ClientOperaterID", clientoperaterid);
        params.put("DeptCode", deptcode);


        handler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    makeUnreadAsZero();
                    // This reloads every page loaded so far so rows that were marked read lose
                    // their new marker.
                    dataInit(1, page * count, true, false);

                    // This redraws the rows already in data straight away. The reload started just
                    // above redraws the list again when its response arrives.
                    adapter.notifyDataSetChanged();
                    allReadWrap.setVisibility(View.GONE);

                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(OperatorHelper.this);
                // An UnknownHostException as the cause gets the fixed network-failure message. Any
                // other failure shows the server's content. Retry posts the request again and exit
                // finishes the activity.
                if (error.getCause() instanceof UnknownHostException) {
                    alert.setMessage(R.string.networkfailure);
                } else {
                    alert.setMessage(content);
                }
                alert.setCancelable(false);
                alert.setPositiveButton("\u91cd\u8bd5", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        initReadAll();
                    }
                });
                alert.setNegativeButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Showing a dialog for an activity that is finishing can fail with a bad window
                // token, so the dialog is skipped in that case.
                if (!OperatorHelper.this.isFinishing()) {
                    alert.show();
                }
            }
        };


        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_SERVICE_HELPERREAD, params, handler);

    }

    /**
     * Runs on first start and whenever the user returns from a screen that a row opened. It
     * reloads every loaded page so the new markers and the banner match read changes made
     * elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dataInit(1, page * count, true, false);
        unReadAllInit();

    }

    /**
     * Sets up the toolbar. Back finishes the activity. The filter button opens a list dialog whose
     * chosen index sets type and the text shown when the list is empty.
     */
    private void toolbarInit() {
        text_title.setText("\u8fd0\u8425\u52a9\u624b");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_filter.setVisibility(View.VISIBLE);
        image_filter.setImageResource(R.drawable.notice_typefilter);
        image_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items;
                // When U.isDeptManager() returns true, the dialog offers a tenth option at index
                // 9, which maps to "kqmessage". Without it, indexes run from 0 to 8.
                if (U.isDeptManager()) {
                    items = new CharSequence[]{"\u5168\u90e8", "\u4f1a\u5458\u53d8\u66f4\u901a\u77e5", "\u4f1a\u5458\u5230\u5e97\u901a\u77e5", "\u4f1a\u5458\u6d88\u8d39\u901a\u77e5", "\u4f1a\u5458\u751f\u65e5\u63d0\u9192",
                            "\u4f1a\u5458\u9884\u7ea6\u63a8\u8350", "SSP\u53d1\u8fd0\u5956\u52b1", MeFragment.INSTANCE.NAME1 + "\u53d8\u52a8\u63d0\u9192", MeFragment.INSTANCE.NAME2 + "\u53d8\u52a8\u63d0\u9192", "\u8003\u52e4\u6253\u5361\u901a\u77e5"};
                } else {
                    items = new CharSequence[]{"\u5168\u90e8", "\u4f1a\u5458\u53d8\u66f4\u901a\u77e5", "\u4f1a\u5458\u5230\u5e97\u901a\u77e5", "\u4f1a\u5458\u6d88\u8d39\u901a\u77e5", "\u4f1a\u5458\u751f\u65e5\u63d0\u9192",
                            "\u4f1a\u5458\u9884\u7ea6\u63a8\u8350", "SSP\u53d1\u8fd0\u5956\u52b1", MeFragment.INSTANCE.NAME1 + "\u53d8\u52a8\u63d0\u9192", MeFragment.INSTANCE.NAME2 + "\u53d8\u52a8\u63d0\u9192"};
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(OperatorHelper.this);
                alert.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes must stay in the same order as the items arrays above. The
                        // default case treats any index outside 0–9 the same as index 0.
                        switch (which) {
                            case 0:
                                type = "";
                                nodata.setText("\u6682\u65e0\u8fd0\u8425\u52a9\u624b\u6d88\u606f");
                                break;
                            case 1:
                                type = "VipAdd";
                                nodata.setText("\u6682\u65e0\u4f1a\u5458\u53d8\u66f4\u901a\u77e5");
                                break;
                            case 2:
                                type = "GetTo";
                                nodata.setText("\u6682\u65e0\u4f1a\u5458\u5230\u5e97\u901a\u77e5");
                                break;
                            case 3:
                                type = "VIPSale";
                                nodata.setText("\u6682\u65e0\u4f1a\u5458\u6d88\u8d39\u901a\u77e5");
                                break;
                            case 4:
                                type = "VIPBirthday";
                                nodata.setText("\u6682\u65e0\u4f1a\u5458\u751f\u65e5\u63d0\u9192");
                                break;
                            case 5:
                                type = "Bespeak";
                                nodata.setText("\u6682\u65e0\u4f1a\u5458\u9884\u7ea6\u63a8\u8350");
                                break;
                            case 6:
                                type = "SSPbrokerage";
                                nodata.setText("\u6682\u65e0SSP\u53d1\u8fd0\u5956\u52b1");
                                break;
                            case 7:
                                type = "BalMoney";
                                nodata.setText("\u6682\u65e0" + MeFragment.INSTANCE.NAME1 + "\u53d8\u52a8\u63d0\u9192");
                                break;
                            case 8:
                                type = "BalGold";
                                nodata.setText("\u6682\u65e0" + MeFragment.INSTANCE.NAME2 + "\u53d8\u52a8\u63d0\u9192");
                                break;
                            case 9:
                                type = "kqmessage";
                                nodata.setText("\u6682\u65e0\u8003\u52e4\u6253\u5361\u901a\u77e5");
                                break;
                            default:
                                type = "";
                                nodata.setText("\u6682\u65e0\u8fd0\u8425\u52a9\u624b\u6d88\u606f");
                                break;
                        }

                        // Clears the old rows and redraws before the request is sent, so rows from
                        // the previous filter are not shown while it loads. Paging restarts at
                        // page 1 with size 10.
                        data = new JsonArray();
                        adapter.notifyDataSetChanged();
                        page = 1;
                        count = 10;
                        dataInit(page, count, true, false);
                    }
                });
                if (!OperatorHelper.this.isFinishing()) {
                    alert.show();
                }
            }
        });

    }

    /**
     * Pull-to-refresh drops back to page 1 and fetches only the first count rows, replacing the
     * list. Load-more runs when scrolling stops with the last row fully visible: it bumps page and
     * appends. For load-more, show is false, so the loading indicator does not hide the list.
     */
    private void controllerInit() {
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                dataInit(1, count, true, false);
                unReadAllInit();

            }
        });
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isScrolledToBottom()) {
                        page += 1;
                        dataInit(page, count, false, true);
                    }
                }
            }
        });
    }

    /**
     * True when the last fully visible position is the last index. For example, with 20 rows and
     * position 19 fully visible, 19 == 20 - 1. On an empty list both sides are -1, because the
     * layout manager reports RecyclerView.NO_POSITION, so the method returns true.
     */
    private boolean isScrolledToBottom() {
        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        return lastVisibleItem == (totalItemCount - 1);
    }

    /**
     * Fetches one window of rows with pagenum and pagecount. The parameters shadow the page and
     * count fields and are captured as final values, so Retry resends exactly the same window.
     * show controls the loading indicator, list hiding and the end of swipe refresh. add chooses
     * between appending to data and replacing it.
     */
    private void dataInit(final int page, final int count, final boolean show, final boolean add) {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("deptcode", deptcode);
        params.put("type", type);
        params.put("pagenum", "" + page);
        params.put("pagecount", "" + count);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (show) {
                    indicator.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The response is parsed only when Ret_flag is "1". The rows are read from the
                // "UnUseClient_msg" array of the top-level object.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    // Re-reads the local unread count after each successful load, so the banner
                    // keeps up with changes.
                    unReadAllInit();

                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    if (add) {
                        // next page: append to the current list
                        data.addAll(object.get("UnUseClient_msg").getAsJsonArray());
                    } else {
                        // first load or refresh: replace the list
                        data = object.get("UnUseClient_msg").getAsJsonArray();
                    }
                } else {
                    // On any other flag, a fresh load (not load-more) writes "0" to the local
                    // unread count of the S002 row. The data array keeps its previous rows.
                    if (!add) {
                        DB_Update.updateValue("RecentChat", "unreadnum", "0", "vipcode = ?", new String[]{"S002"});
                    }
                }
                // Runs whatever the flag, so the empty-hint visibility is recomputed after every
                // response.
                listInit();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(OperatorHelper.this);
                // Message priority: no network gives the fixed network-failure text, then the
                // exception's message if there is an exception, then the response content.
                if (!StateUtils.isNetworkAvailable(OperatorHelper.this)) {
                    alert.setMessage(R.string.networkfailure);
                } else if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setCancelable(false);
                alert.setPositiveButton("\u91cd\u8bd5", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit(page, count, show, add);
                    }
                });
                alert.setNegativeButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!OperatorHelper.this.isFinishing()) {
                    alert.show();
                }
            }

            // Only requests started with show=true undo what onStart did. Load-more requests leave
            // the indicator and the swipe state alone.
            @Override
            public void onFinish() {
                super.onFinish();
                if (show) {
                    indicator.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    swipe.setRefreshing(false);
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_SERVICE_HELPER_LIST, params, handler);
    }

    /**
     * Redraws from data, then shows the empty hint when getItemCount reports zero. That includes
     * the single-empty-object case handled there.
     */
    private void listInit() {

        adapter.notifyDataSetChanged();

        nodata.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the views of one notice card. onBindViewHolder only adds child views to layout_content
     * and never removes them, so setIsRecyclable(false) keeps this holder out of the recycled
     * pool.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView hint_tile;
        private TextView hint_view;
        private ImageView hint_icon;
        private TextView text_date;
        private TextView text_title;
        private ImageView image_new;
        private TextView text_time;
        private CardView layout_notice;
        private LinearLayout layout_content;

        public ListViewHolder(View itemView) {
            super(itemView);

            hint_tile = (TextView) itemView.findViewById(R.id.hint_tile);
            hint_view = (TextView) itemView.findViewById(R.id.hint_viewDetail);
            hint_icon = (ImageView) itemView.findViewById(R.id.image_icon);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            text_title = (TextView) itemView.findViewById(R.id.text_title);
            image_new = (ImageView) itemView.findViewById(R.id.image_new);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            layout_notice = (CardView) itemView.findViewById(R.id.layout_notice);
            layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            setIsRecyclable(false);

        }
    }

    /**
     * Adapter that reads rows straight from the activity's data field. It must be told to redraw
     * whenever that field is replaced or extended.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_operatorhelper_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // SendTime is cut by character position: characters 0–9 become the date and 11–15 the
            // time. A value in the form yyyy-MM-dd HH:mm:ss gives the date part and HH:mm. A
            // string shorter than 16 characters throws StringIndexOutOfBoundsException.
            JsonObject temp = data.get(position).getAsJsonObject();
            final String date = temp.get("SendTime").getAsString().substring(0, 10);
            final String time = temp.get("SendTime").getAsString().substring(11, 16);
            final String title = temp.get("SvcHtitle").getAsString();
            final String id = temp.get("SvcHid").getAsString();
            final String param = temp.get("gorourl").getAsString();
            // This local type shadows the activity's filter field. It is the row's own SvcHtype,
            // which picks the colour, hint and icon here and the target screen in goAdapter.
            final String type = temp.get("SvcHtype").getAsString();
            final int status = temp.get("SvcHstat").getAsInt();
            holder.text_date.setText(date);
            holder.text_time.setText(time);
            holder.text_title.setText(title);

            int colorInt;
            String hint;
            Drawable drawable;
            // Unlisted types fall to default, which uses the same colour, hint and icon as
            // "OnlineSp".
            switch (type) {
                case "OnlineSp":
                    colorInt = getResources().getColor(R.color.green_200);
                    hint = "\u67e5\u770b\u8be6\u60c5";

                    drawable = getResources().getDrawable(R.drawable.hint_default);
                    break;
                case "VipAdd":
                    colorInt = getResources().getColor(R.color.blue_300);
                    hint = "\u67e5\u770b\u4f1a\u5458\u4fe1\u606f";
                    drawable = getResources().getDrawable(R.drawable.hint_vipadd);
                    break;
                case "VipReduce":
                    colorInt = getResources().getColor(R.color.red_300);
                    hint = "\u67e5\u770b\u4f1a\u5458\u4fe1\u606f";
                    drawable = getResources().getDrawable(R.drawable.hint_vipreduce);
                    break;
                case "VIPSale":
                    colorInt = getResources().getColor(R.color.indigo_300);
                    hint = "\u67e5\u770b\u4f1a\u5458\u4fe1\u606f";
                    drawable = getResources().getDrawable(R.drawable.hint_vipsale);
                    break;
                case "VIPSale_Online":
                    colorInt = getResources().getColor(R.color.purple_300);
                    hint = "\u67e5\u770b\u4f1a\u5458\u4fe1\u606f";
                    drawable = getResources().getDrawable(R.drawable.hint_vipsale_online);
                    break;
                case "daily":
                    colorInt = getResources().getColor(R.color.yellow_300);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.hint_daily);
                    break;
                case "VIPBirthday":
                    colorInt = getResources().getColor(R.color.colorAccent);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.cake);
                    break;
                case "Bespeak":
                    colorInt = getResources().getColor(R.color.orange_300);
                    hint = "\u9a6c\u4e0a\u9884\u7ea6";
                    drawable = getResources().getDrawable(R.drawable.hint_bespeak);
                    break;
                case "SSPbrokerage":
                    colorInt = getResources().getColor(R.color.cyan_300);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.hint_sspinn);
                    break;
                case "kqmessage":
                    colorInt = getResources().getColor(R.color.deep_orange_400);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.hint_kqmessage);
                    break;
                case "BalMoney":
                    colorInt = getResources().getColor(R.color.light_green_500);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.hint_money);
                    break;
                case "BalGold":
                    colorInt = getResources().getColor(R.color.yellow_800);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.hint_gold);
                    break;
                case "GetTo":
                    colorInt = getResources().getColor(R.color.light_blue_600);
                    hint = "\u67e5\u770b\u4f1a\u5458\u4fe1\u606f";
                    drawable = getResources().getDrawable(R.drawable.hint_location);
                    break;

                default:
                    colorInt = getResources().getColor(R.color.green_200);
                    hint = "\u67e5\u770b\u8be6\u60c5";
                    drawable = getResources().getDrawable(R.drawable.hint_default);
                    break;
            }
            holder.hint_tile.setBackgroundColor(colorInt);
            holder.hint_view.setText(hint);
            holder.hint_icon.setImageDrawable(drawable);
            // SvcHstat 1 shows the new marker. The same status is passed to post, which marks the
            // notice read on the server only when it is 1.
            if (status == 1) {
                holder.image_new.setVisibility(View.VISIBLE);

            } else {
                holder.image_new.setVisibility(View.GONE);
            }
            try {
                // SvcHtext as an array of name/value entries, each value formatted "text{|}color"
                final JsonArray array = temp.get("SvcHtext").getAsJsonArray();
                for (JsonElement element : array) {
                    View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_operatorhelper_text_item, null, false);
                    final String key = element.getAsJsonObject().get("name").getAsString();
                    String str = element.getAsJsonObject().get("value").getAsString();
                    // Splits at the first "{|}". The text before it is the value and the rest is
                    // parsed by Color.parseColor. For example, "5{|}#FF0000" shows "5" in red. Any
                    // exception here goes to the catch block: SvcHtext not being an array, a value
                    // without the separator, or a colour that parseColor rejects.
                    final String value = str.substring(0, str.indexOf("{|}"));
                    final String color = str.substring(str.indexOf("{|}") + 3, str.length());
                    TextView text_key = (TextView) view.findViewById(R.id.text_key);
                    TextView text_value = (TextView) view.findViewById(R.id.text_value);
                    text_key.setText(key);
                    text_key.setTextColor(getResources().getColor(R.color.grey_black_1000));
                    text_value.setText(value);
                    text_value.setTextColor(Color.parseColor(color));
                    holder.layout_content.addView(view);
                }
                // For structured notices, the whole SvcHtext array is passed on as JSON text, and
                // gorourl is passed as the parameter for the target screen.
                holder.layout_notice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        post(type, status, id, title, array.toString(), param);
                    }
                });
            } catch (Exception e) {
                // SvcHtext as plain text
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_operatorhelper_text_item, null, false);
                // When SvcHtext is an array that could not be rendered, its raw JSON text is
                // shown; otherwise its string is shown. An empty parameter is passed on, so
                // screens that read the parameter get "".
                final String content = temp.get("SvcHtext").isJsonArray() ? temp.get("SvcHtext").toString() : temp.get("SvcHtext").getAsString();
                TextView text_value = (TextView) view.findViewById(R.id.text_value);
                text_value.setText(content);
                holder.layout_content.addView(view);
                holder.layout_notice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        post(type, status, id, title, content, "");
                    }
                });
            }


        }

        @Override
        public int getItemCount() {
            // Returns 0 when data is null or serialises exactly to "[{}]", meaning a single empty
            // object. For example, [{}] counts as 0 rows and [{"a":1}] as 1.
            return (data == null || data.toString().equals("[{}]")) ? 0 : data.size();
        }
    }

    /**
     * Handles a tap on a notice. If state is 1, the notice's SvcHid is posted so it is marked
     * read, and the target screen opens only after Ret_flag "1"; in that case the local unread
     * count also drops by one. Any other state opens the screen at once with no request. This
     * method's own progress dialog appears on start and is dismissed on finish.
     */
    private void post(final String type, final int state, final String id, final String title, final String message, final String param) {
        final ProgressDialog progress = new ProgressDialog(OperatorHelper.this);
        progress.setCancelable(false);
        progress.setMessage("\u6b63\u5728\u6267\u884c\u8df3\u8f6c\u64cd\u4f5c...");
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("deptcode", deptcode);
        params.put("SvcHid", id);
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
                    updateUnreadNum();
                    goAdapter(type, title, message, param);
                } else {
                    // A non-"1" flag is sent to onFailure with a null error, so the dialog shows
                    // the content string built here.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_flag")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(OperatorHelper.this);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(content);
                }
                alert.setCancelable(false);
                alert.setPositiveButton("\u91cd\u8bd5", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        post(type, state, id, title, message, param);
                    }
                });
                // Cancel only closes the dialog. Unlike the list request, a failed tap does not
                // finish the activity.
                alert.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!OperatorHelper.this.isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };
        // unread notices are marked as read on the server before opening them
        if (state == 1) {

            client = new AsyncHttpClient();
            client.setSSLSocketFactory(D.getSSLSocketFactory());
            client.setTimeout(20000);
            client.post(API.UP_SERVICE_HELPER, params, handler);
        } else {
            goAdapter(type, title, message, param);
        }
    }

    /**
     * Maps SvcHtype to a screen. "OnlineSp", "daily" and any unknown type open the detail screen
     * with the title and content. The five member types open CustomerDynamic with param as the
     * member code. The remaining types open their own screens.
     */
    private void goAdapter(String type, String title, String content, String param) {
        switch (type) {
            case "OnlineSp":
                goOperaterHelperDetail(title, content);
                break;
            case "VipAdd":
                goVipDynamic(param);
                break;
            case "VipReduce":
                goVipDynamic(param);
                break;
            case "VIPSale":
                goVipDynamic(param);
                break;
            case "VIPSale_Online":
                goVipDynamic(param);
                break;
            case "GetTo":
                goVipDynamic(param);
                break;
            case "daily":
                goOperaterHelperDetail(title, content);
                break;
            case "VIPBirthday":
                goCustomerBirthday(param);
                break;
            case "Bespeak":
                goAppointmentCreator(param);
                break;
            case "SSPbrokerage":
                goRedPacket();
                break;
            case "kqmessage":
                // param must contain at least one comma. For example, "a,b" sends DATE "a" and
                // TYPE "b". A param with no comma throws ArrayIndexOutOfBoundsException.
                goGuideSignInDetail(param.split(",")[0], param.split(",")[1]);
                break;
            case "BalMoney":
            case "BalGold":
                goBalanceInfo(type);
                break;
            default:
                goOperaterHelperDetail(title, content);
                break;
        }
        // Dismisses the activity-level progress field, not the dialog created inside post.
        progress.dismiss();
    }

    /**
     * Lowers the local count by one, with a floor of zero. For example, 3 becomes 2, while 0 would
     * become -1 and is clamped to 0. The result is written as text to the S002 row's unreadnum.
     */
    private void updateUnreadNum() {
        int num = DB_Get.getUnreadHelperNoticeNum(clientcode) - 1;
        num = num < 0 ? 0 : num;
        DB_Update.updateValue("RecentChat", "unreadnum", "" + num, "vipcode = ?", new String[]{"S002"});
    }

    /**
     * Opens CustomerDynamic with the row's gorourl under the extra key "VIPCODE".
     */
    private void goVipDynamic(String vipcode) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }

    /**
     * Passes title and content in a Bundle under the keys "title" and "content".
     */
    private void goOperaterHelperDetail(String title, String content) {
        Intent intent = new Intent(this, OperatorHelperDetail.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends the row's parameter as "date" and the selected department code as "DEPT".
     */
    private void goAppointmentCreator(String date) {
        Intent intent = new Intent(OperatorHelper.this, AppointmentCreator.class);
        intent.putExtra("date", date);
        intent.putExtra("DEPT", deptcode);
        startActivity(intent);
    }

    /**
     * Sends the row's parameter as "DATE" and the operator ID as "CODE".
     */
    private void goCustomerBirthday(String date) {
        Intent intent = new Intent(OperatorHelper.this, CustomerBirthday.class);
        intent.putExtra("DATE", date);
        intent.putExtra("CODE", clientoperaterid);
        startActivity(intent);
    }

    /**
     * Receives the two comma-separated parts of a "kqmessage" parameter as DATE and TYPE.
     */
    private void goGuideSignInDetail(String date, String type) {
        Intent intent = new Intent(OperatorHelper.this, SignInDetail.class);
        intent.putExtra("DATE", date);
        intent.putExtra("TYPE", type);
        startActivity(intent);
    }

    /**
     * TYPE is 0 for "BalMoney" and 1 for any other type. TITLE is the matching name from
     * MeFragment.INSTANCE, and both names are also passed.
     */
    private void goBalanceInfo(String type) {
        Intent intent = new Intent(OperatorHelper.this, BalanceInfo.class);
        intent.putExtra("TYPE", type.equals("BalMoney") ? 0 : 1);
        intent.putExtra("TITLE", type.equals("BalMoney") ? MeFragment.INSTANCE.NAME1 : MeFragment.INSTANCE.NAME2);
        intent.putExtra("NAME1", MeFragment.INSTANCE.NAME1);
        intent.putExtra("NAME2", MeFragment.INSTANCE.NAME2);
        startActivity(intent);
    }

    /**
     * Opens RedPacket with no extras.
     */
    private void goRedPacket() {
        Intent intent = new Intent(OperatorHelper.this, RedPacket.class);
        startActivity(intent);
    }
}
