/*
 * Shows one company notice passed in through the intent extras, lets the user sign it with or
 * without a short remark, and lists the remarks already posted in pages of 20. onCreate reads the
 * extras and the stored company codes, binds the views, puts the notice body into a WebView and
 * starts the first comment request. Later pages are fetched when a touch release on the scroll
 * view finds the last list row visible. Signing posts to the server and, on success, hides the
 * bottom bar, lowers the stored unread count and reloads page one. pagenum, loadingMore and
 * noMorePages are the paging state the two request paths share, while params, handler and client
 * are replaced on every request.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * The activity is its own touch and click listener: the touch callback only passes input_text to
 * A.hideKeyboard, and clicks route the two sign buttons.
 */
public class CompanyNoticeDetail extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {
    private ImageView image_goback;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private TextView text_time, text_name, text_title, tvTitle;
    private WebView webView;
    /**
     * Notice fields copied from the intent extras; readtype "0" picks the sign-without-remark
     * layout, and state is compared with 已读 to decide whether the bottom bar shows.
     */
    private String title, content, name, time, id, state, readtype;
    private Bundle bundle;
    private String clientcode, clientoperaterid;
    private AsyncHttpClient client;
    private LinearLayout fixed_bottom_wrap;
    private AVLoadingIndicatorView indicator;
    private RecyclerView commentlist;
    private ScrollView scroll;
    private RelativeLayout layout_commit;
    /**
     * Written only by the scroll touch listener, each time it checks whether the last row is on
     * screen.
     */
    private int lastVisibleItem;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_companynoticedetail);
        SysApplication.getInstance().addActivity(this);
        // Extras must be read before initNoticeContent and loadCommentList use them, and initView
        // must run before any step that touches a view field; the first load passes type 0 so its
        // success also reveals the scroll view.
        getIntentData();
        initView();
        toolbatInit();
        initNoticeContent();
        initRecyclerView();
        loadCommentList(0, false);
    }

    /**
     * Holds the adapter that receives the growing allDataList after each load.
     */
    private CommentListAdapter adapter;

    private void initRecyclerView() {
        // Nested scrolling is off so the list moves with the outer ScrollView, whose touch release
        // drives paging below.
        commentlist.setNestedScrollingEnabled(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        commentlist.setLayoutManager(linearLayoutManager);
        commentlist.addItemDecoration(new SimpleListDividerDecorator(
                ContextCompat.getDrawable(this, R.drawable.list_divider_h), true));
        adapter = new CommentListAdapter();
        commentlist.setAdapter(adapter);
        //实现当scrollview滑到最下面时自动加载下一页
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This listener takes the place of the one initView set on scroll, since a view
                // keeps one touch listener; it passes input_text to A.hideKeyboard on every event
                // before the paging check.
                A.hideKeyboard(input_text);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Paging is tried only once at least a full page (pagecount, 20) is
                        // loaded; with 20 rows and the last visible at index 19, 19 + 1 == 20, so
                        // pagenum becomes 2 and page 2 is requested as a load-more.
                        if(linearLayoutManager.getItemCount()>=pagecount) {
                            // 获取最后一个可见的ItemPosition
                            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            // 判断是否滚动到底部
                            if (!loadingMore && !noMorePages && lastVisibleItem + 1 == linearLayoutManager.getItemCount()) {
                                pagenum++;
                                loadCommentList(1, true);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Returning false leaves the event to the ScrollView so normal scrolling still
                // works.
                return false;
            }
        });
    }

    /**
     * Binds each JSON comment object by key; rows come only from setDatas, and before the first
     * call a null array gives zero rows.
     */
    class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.CommentListViewHolder> {
        private JsonArray mDatas;

        class CommentListViewHolder extends RecyclerView.ViewHolder {
            TextView text_name,text_time,text_comment;
            ImageView image_avatar;

            public CommentListViewHolder(View itemView) {
                super(itemView);
                // Holders are marked non-recyclable, so a bound row is not handed back for reuse
                // by another position.
                setIsRecyclable(false);
                text_name= (TextView) itemView.findViewById(R.id.text_name);
                text_comment= (TextView) itemView.findViewById(R.id.text_comment);
                text_time= (TextView) itemView.findViewById(R.id.text_time);
                image_avatar = (ImageView) itemView.findViewById(R.id.image_new);
            }
        }

        public void setDatas(JsonArray datas) {
            mDatas=datas;
            notifyDataSetChanged();
        }

        @Override
        public CommentListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CommentListViewHolder viewHolder=new CommentListViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_companynoticecomment_item,parent,false));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(CommentListViewHolder holder, final int position) {
            JsonObject object = mDatas.get(position).getAsJsonObject();
            // OperaterUrl is trimmed; a blank value falls back to the bundled default avatar
            // instead of a Glide load.
            String operaterUrl = object.get("OperaterUrl").getAsString().trim();

            if (!operaterUrl.equals("")) {
                Glide.with(CompanyNoticeDetail.this).load(operaterUrl).centerCrop().into(holder.image_avatar);
            } else {
                holder.image_avatar.setImageResource(R.drawable.defavatar);
            }

            holder.text_name.setText(object.get("Name").getAsString());
            holder.text_time.setText(object.get("Inputdate").getAsString());
            holder.text_comment.setText(object.get("OpinionText").getAsString());
        }

        @Override
        public int getItemCount() {
            return mDatas!=null?mDatas.size():0;
        }
    }

    private void initNoticeContent() {
        tvTitle.setText(title);
        text_name.setText(name);
        text_time.setText(time);
        // The notice body is taken as an HTML fragment and wrapped in a body element; the null
        // base URL means no base is set for relative links in it.
        String content = "<html><body>\n" + this.content + "</body></html>";
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        // readtype "0" shows the sign-without-remark layout and hides the comment list, while any
        // other value shows the remark input; readtype must be present in the extras because
        // equals is called on it.
        if (readtype.equals("0")) {
            layout_nocommit.setVisibility(View.VISIBLE);
            commentlist.setVisibility(View.GONE);
        } else {
            layout_commit.setVisibility(View.VISIBLE);
        }
    }

    private void getIntentData() {
        bundle = getIntent().getExtras();
        title = bundle.getString("title");
        content = bundle.getString("content");
        name = bundle.getString("name");
        time = bundle.getString("time");
        id = bundle.getString("id");
        state = bundle.getString("state");
        readtype = bundle.getString("readtype");
        // Company and operator codes come from the stored SelectedCompanyInfo row and are sent
        // with every request on this screen.
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        fixed_bottom_wrap = (LinearLayout) findViewById(R.id.fixed_bottom_wrap);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        webView = (WebView) findViewById(R.id.webView);
        text_name = (TextView) findViewById(R.id.text_name);
        text_time = (TextView) findViewById(R.id.text_date);
        scroll = (ScrollView) findViewById(R.id.scroll);
        commentlist = (RecyclerView) findViewById(R.id.commentlist);
        layout_commit = (RelativeLayout) findViewById(R.id.layout_commit);
        button_commit = (Button) findViewById(R.id.button_commit);
        input_text = (EditText) findViewById(R.id.input_text);
        layout_nocommit = (RelativeLayout) findViewById(R.id.layout_nocommit);
        button_nocommit = (Button) findViewById(R.id.button_nocommit);
        scroll.setOnTouchListener(this);
        button_nocommit.setOnClickListener(this);
        button_commit.setOnClickListener(this);
    }

    private void toolbatInit() {
        text_title.setText("公司公告");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touched view still handles the event after A.hideKeyboard is
        // called.
        A.hideKeyboard(input_text);
        return false;
    }

    private Button button_nocommit;
    private RelativeLayout layout_nocommit;
    private EditText input_text;
    private Button button_commit;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_nocommit:
                // Signing without a remark sends an empty opinion text.
                uploadComment("");
                break;
            case R.id.button_commit:
                // The remark is trimmed before checking: more than 70 characters or an empty
                // string opens a dialog and sends nothing, so a 71-character remark is refused.
                String msg = input_text.getText().toString().trim();
                if (msg.length() > 70) {
                    T.showDialog(this, "签收内容最多70字哦！").setPositiveButton("确定", null).create().show();
                } else if (!TextUtils.isEmpty(msg)) {
                    uploadComment(msg);
                } else {
                    T.showDialog(this, "签收内容不能为空哦！").setPositiveButton("确定", null).create().show();
                }
                break;
        }
    }

    private void uploadComment(String commentContent) {
        // Fresh params each call, carrying the company, operator and notice ids plus the remark.
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("noticeid", id);
        params.put("opiniontext", commentContent);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" counts as signed; any other reply changes nothing here.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    T.showDialog(CompanyNoticeDetail.this, "签收成功").setPositiveButton("确定", null).create().show();
                    fixed_bottom_wrap.setVisibility(View.GONE);
                    // The stored unread notice count drops by one and is clamped at zero, e.g. 0 -
                    // 1 = -1 becomes 0, before it is written to the RecentChat row whose vipcode
                    // is S001.
                    int num = DB_Get.getUnreadCompanyNoticeNum(clientcode) - 1;
                    num = num < 0 ? 0 : num;
                    DB_Update.updateValue("RecentChat", "unreadnum", "" + num, "vipcode = ?", new String[]{"S001"});
                    // Paging resets so the reload fetches page one as a replacement (isLoadMore
                    // false); type 1 leaves the scroll and bottom-bar visibility alone, so the bar
                    // stays hidden.
                    pagenum = 1;
                    noMorePages = false;
                    loadCommentList(1, false);
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UPDATE_NOTEDETAILSIGN, params, handler);
    }

    /**
     * The merged comment list; a first load replaces it and each load-more appends to it.
     */
    private JsonArray allDataList;
    private int pagenum = 1;
    private boolean loadingMore, noMorePages;
    /**
     * Rows per page, and also the minimum row count before a scroll may trigger the next page.
     */
    private int pagecount = 20;

    private void loadCommentList(final int type, final boolean isLoadMore) {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("noticeid", id);
        params.put("pagenum", "" + pagenum);
        params.put("pagecount", "" + pagecount);
        // loadingMore blocks further page triggers until onFinish clears it.
        if (isLoadMore) loadingMore = true;

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onStart();
                // The indicator is hidden after every request, whatever its outcome.
                indicator.setVisibility(View.GONE);
                if (isLoadMore) loadingMore = false;
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Only the first load (type 0) reveals the scroll view and shows the bottom
                    // bar, unless state is 已读.
                    if (type == 0) {
                        scroll.setVisibility(View.VISIBLE);
                        fixed_bottom_wrap.setVisibility(state.equals("已读") ? View.GONE : View.VISIBLE);
                    }
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject) parser.parse(D.decode(content))).getAsJsonArray("UnUseClient_msg");
                    // An absent array, one holding a single empty object, or a first item with a
                    // blank OpinionText all count as no data.
                    if (!(array == null || array.toString().equals("[{}]") || array.get(0).getAsJsonObject().get("OpinionText").getAsString().trim().equals(""))) {
                        // A load-more appends the page to allDataList; a first load or reload
                        // replaces it with the returned array.
                        if (isLoadMore) {
                            allDataList.addAll(array);
                            adapter.setDatas(allDataList);
                        } else {
                            allDataList = array;
                            adapter.setDatas(allDataList);
                        }
                    } else if (isLoadMore) {
                        pagenum--;
                        noMorePages = true;
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showDialog(CompanyNoticeDetail.this, R.string.networkfailure)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry repeats the same call with the current pagenum, so a
                                // failed load-more asks for the same page again.
                                loadCommentList(type, isLoadMore);
                            }
                        })
                        .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create().show();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_NOTE_DETAILCOMMENT, params, handler);
    }
}
