/*
 * Shows a paged list of company notices fetched from the server, filtered by read state and notice
 * type chosen in two spinners. Each filter change or resume resets to page one and calls
 * getLatestNotice. An idle scroll that reaches the last row asks for the next page. Responses are
 * merged into allDataList, then makeData filters the rows by type, turns them into maps and hands
 * them to NoticeAdapter. Tapping a card opens CompanyNoticeDetail with that notice's fields. The
 * activity registers itself with SysApplication on create and removes itself on destroy.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.I;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyNotice extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    private RecyclerView noticelist;
    private Spinner spinner_readstate;
    private Spinner spinner_noticetype;
    private String readstate;
    private String noticetype;
    /**
     * Raw notice rows from the server for every page loaded so far under the current filters; it
     * is replaced on a first-page load and appended to on a load-more.
     */
    private JsonArray allDataList;
    /**
     * Filtered rows rebuilt by makeData on each response; the adapter shows this list.
     */
    private List<Map<String, Object>> noticedata;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private String clientcode;
    private String clientoperaterid;
    private AVLoadingIndicatorView indicator;
    private TextView hint_nothing;
    private LinearLayoutManager mLayoutManager;
    private NoticeAdapter adapter;
    private int lastVisibleItem;
    private MaterialIntroView.Builder intro;

    /**
     * One-based page index sent as "pagenum"; it is reset to 1 on resume and on any filter change,
     * and raised before each load-more.
     */
    private int pagenum = 1;
    /**
     * Page size sent as "pagecount"; each request asks for up to 20 raw rows.
     */
    private int pagecount = 20;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_companynotice);
        // The client code and operator id are read once here and reused by every request, so a
        // company selected later only takes effect when the screen is created again.
        SysApplication.getInstance().addActivity(this);
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        // initView must run first because the later init methods use the views it looks up;
        // spinnerInit sets the default filter strings that onResume passes to getLatestNotice.
        initView();
        toolbarInit();
        initAdapter();
        spinnerInit();
        introInit();

    }

    private void initAdapter() {
        mLayoutManager = new LinearLayoutManager(this);
        noticelist.setLayoutManager(mLayoutManager);
        adapter = new NoticeAdapter();
        noticelist.setAdapter(adapter);
        // Loads the next page when scrolling stops with the last adapter row visible.
        noticelist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    // The last visible position is zero-based, so adding one compares it with the
                    // item count; for example, row 19 of 20 rows triggers page 2.
                    if (lastVisibleItem + 1 == mLayoutManager.getItemCount()) {
                        // The page number is raised before the request; if the server returns no
                        // further data, getLatestNotice lowers it again.
                        pagenum++;
                        getLatestNotice(readstate, noticetype, true);

                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps lastVisibleItem current during scrolling, although the idle check above
                // reads the position again itself.
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

            }
        });
    }

    private void initView() {
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        noticelist = (RecyclerView) findViewById(R.id.noticelist);
        spinner_readstate = (Spinner) findViewById(R.id.spinner_readstate);
        spinner_noticetype = (Spinner) findViewById(R.id.spinner_noticetype);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        hint_nothing = (TextView) findViewById(R.id.hint_nonotice);

        // The list stays hidden and the loading indicator visible until the first response decides
        // between the list and the empty hint.
        noticelist.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);
        hint_nothing.setVisibility(View.GONE);
    }

    /**
     * 引导页初始化
     */
    private void introInit() {
        // Shows a first intro on the read-state spinner; when it is clicked, a flag is stored
        // through S and a second intro is shown on the type spinner. Any exception while building
        // or showing them is caught, so the screen still opens.
        try {
            intro = I.makeIntro(this, spinner_readstate, R.string.intro_companynotice_state, "COMPANYNOTICE_STATE", false, false);
            intro.setListener(new MaterialIntroListener() {
                @Override
                public void onUserClicked(String materialIntroViewId) {
                    S.put(CompanyNotice.this, "COMPANYNOTICE_STATE", "1");
                    intro = I.makeIntro(CompanyNotice.this, spinner_noticetype, R.string.intro_companynotice_type, "COMPANYNOTICE_TYPE", false, false);
                    intro.setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            S.put(CompanyNotice.this, "COMPANYNOTICE_TYPE", "1");
                        }
                    });
                    intro.show();
                }
            });
            intro.show();
        } catch (Exception e) {

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads page one with the current filters, so the read states change after a
        // notice is read in the detail screen.
        pagenum = 1;
        getLatestNotice(readstate, noticetype, false);

    }

    private void toolbarInit() {
        text_title.setText("公司公告");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void spinnerInit() {
        ArrayAdapter<CharSequence> readstateAdapter = ArrayAdapter.createFromResource(CompanyNotice.this, R.array.readstate, R.layout.spinner);
        ArrayAdapter<CharSequence> noticetypeAdapter = ArrayAdapter.createFromResource(CompanyNotice.this, R.array.noticetype, R.layout.spinner);
        spinner_readstate.setAdapter(readstateAdapter);
        spinner_noticetype.setAdapter(noticetypeAdapter);

        // These defaults must match entries in the spinner arrays, because getLatestNotice
        // switches on the label text. They also make sure onResume never passes null into that
        // switch.
        readstate = "未读";
        noticetype = "全部";

        //未读 全部 今天 本周 本月
        spinner_readstate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected label is looked up again in the same array resource the adapter was
                // built from, so position and text stay in step.
                readstate = getResources().getStringArray(R.array.readstate)[position];
                pagenum = 1;
                getLatestNotice(readstate, noticetype, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //全部 行政 活动 其他
        spinner_noticetype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                noticetype = getResources().getStringArray(R.array.noticetype)[position];
                pagenum = 1;
                getLatestNotice(readstate, noticetype, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Turns the two spinner labels into request values, posts the page request, and on success
     * either replaces or extends allDataList before rebuilding the visible list.
     */
    private void getLatestNotice(final String noticeState, final String noticeType, final boolean isLoadMore) {
        String state;
        String nothingstr;
        // The read-state label picks the "stat" code sent to the server and the empty-list hint;
        // an unknown label is treated like "未读", which gives code "0".
        switch (noticeState) {
            case "未读":
                state = "0";
                nothingstr = "暂无未读的公司公告";
                break;
            case "全部":
                state = "1";
                nothingstr = "暂无公司公告";
                break;
            case "今天":
                state = "2";
                nothingstr = "今天暂无公司公告";
                break;
            case "本周":
                state = "4";
                nothingstr = "本周暂无公司公告";
                break;
            case "本月":
                state = "5";
                nothingstr = "本月暂无公司公告";
                break;
            default:
                state = "0";
                nothingstr = "暂无未读的公司公告";
                break;
        }

        String type;
        // The type is not sent to the server. It becomes the category string that makeData
        // compares with each row's ParaConnent; for example "活动" maps to "公司活动", and "全部" maps to
        // an empty string, which keeps all rows.
        switch (noticeType) {
            case "全部":
                type = "";
                break;
            case "活动":
                type = "公司活动";
                break;
            case "行政":
                type = "行政通知";
                break;
            case "其他":
                type = "其他";
                break;
            default:
                type = "";
                break;
        }

        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("pagenum", pagenum + "");
        params.put("pagecount", pagecount + "");
        params.put("stat", state);
        // Final copies are made so the response handler can use the computed category and hint
        // text.
        final String s = type;
        final String s1 = nothingstr;

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A load-more response is dropped if either spinner changed after it was sent, so
                // rows from old filters are not appended to a list built for new ones.
                if (isLoadMore && !(noticeState.equals(readstate) && noticeType.equals(noticetype))) {
                    return;
                }
                // A Ret_flag of "1" means rows came back. Anything else counts as no data: on page
                // one the empty hint is shown, and on a load-more the page number is rolled back.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    indicator.setVisibility(View.GONE);
                    noticelist.setVisibility(View.VISIBLE);
                    hint_nothing.setVisibility(View.GONE);

                    JsonArray userInfo_msg = new JsonParser().parse(content).getAsJsonObject().getAsJsonArray("UserInfo_msg");
                    // On a load-more the new rows are appended, and makeData then rebuilds from
                    // the whole accumulated array, not just the new page.
                    if (isLoadMore) {
                        allDataList.addAll(userInfo_msg);
                    } else {
                        allDataList = userInfo_msg;
                    }


                    // The hint text is set even when rows arrived, because the type filter in
                    // makeData can still leave nothing to show, and contentInit then reveals this
                    // hint.
                    hint_nothing.setText(s1);
                    makeData(allDataList, s);
                } else {
                    if (!isLoadMore) {
                        indicator.setVisibility(View.GONE);
                        noticelist.setVisibility(View.GONE);
                        hint_nothing.setVisibility(View.VISIBLE);
                        hint_nothing.setText(s1);
                    } else {
                        // The rollback undoes the increment made by the scroll listener; for
                        // example, pagenum 3 with no data goes back to 2, so the next scroll to
                        // the bottom asks for page 3 again. It never drops below 1.
                        if (pagenum > 1) {
                            pagenum--;
                        }
                    }
                }


            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CompanyNotice.this);
                alert.setCancelable(false);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLatestNotice(noticeState, noticeType, isLoadMore);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // The dialog is skipped when the activity is already closing, so it is not shown
                // on a window that is going away.
                if (isFinishing()) {
                    return;
                } else {
                    alert.show();
                }
            }
        };
        // A new client is made for each request, with the socket factory from D and a 20-second
        // timeout.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_NOTELIST, params, handler);
    }


    /**
     * 整理数据
     */
    private void makeData(JsonArray array, String noticeType) {
        // Builds a fresh list on each call, keeping only the rows whose ParaConnent equals the
        // chosen category, or every row when the category is empty.
        noticedata = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // Every square bracket is removed from the row's JSON text, including any inside field
            // values, before D.getSingleKey reads the keys from it.
            String temp = array.get(i).toString().replace("[", "").replace("]", "");
            if (noticeType.equals(D.getSingleKey(temp, "ParaConnent")) || noticeType.equals("")) {
                Map<String, Object> map = new HashMap<>();
                map.put("NoticeId", D.getSingleKey(temp, "NoticeId"));
                map.put("NoticeCode", D.getSingleKey(temp, "NoticeCode"));
                map.put("ReadStat", D.getSingleKey(temp, "ReadStat"));
                map.put("ParaConnent", D.getSingleKey(temp, "ParaConnent"));
                map.put("ReleaseTime", D.getSingleKey(temp, "ReleaseTime"));
                map.put("OperaterName", D.getSingleKey(temp, "OperaterName"));
                map.put("OperaterUrl", D.getSingleKey(temp, "OperaterUrl"));
                map.put("NoticeTitle", D.getSingleKey(temp, "NoticeTitle"));
                // NoticeText is passed through D.decode here, so the adapter and the detail screen
                // both receive the decoded text.
                map.put("NoticeText", D.decode(D.getSingleKey(temp, "NoticeText")));
                map.put("type", D.getSingleKey(temp, "type"));
                noticedata.add(map);
            }
        }
        contentInit(noticedata);
    }

    private void goCompanyNoticedetail(Bundle bundle) {
        Intent intent = new Intent(CompanyNotice.this, CompanyNoticeDetail.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void contentInit(List<Map<String, Object>> data) {
        // An empty filtered list leaves the adapter's old data in place and only swaps the list
        // for the hint. A non-empty list is shown, relying on the visibility already set in
        // onSuccess.
        if (data.size() != 0) {
            adapter.setData(data);
        } else {
            noticelist.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            hint_nothing.setVisibility(View.VISIBLE);
        }
    }

    private class NoticeAdapter extends RecyclerView.Adapter<NoticeViewHolder> {
        private List<Map<String, Object>> mDatas;

        /**
         * Keeps the given list by reference and redraws all rows; makeData passes a new list each
         * time.
         */
        public void setData(List<Map<String, Object>> data) {
            mDatas = data;
            notifyDataSetChanged();
        }

        @Override
        public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new NoticeViewHolder(LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.stuff_companynotice_item, parent, false));
        }


        @Override
        public void onBindViewHolder(NoticeViewHolder holder, int position) {

            // The content preview is always hidden. Its text is still set below, so the binding
            // stays the same if it is shown again.
            holder.text_noticecontent.setVisibility(View.GONE);
            final Map<String, Object> temp = mDatas.get(position);
            String img = temp.get("OperaterUrl").toString();
            // ReleaseTime is expected to be at least 16 characters in a "date time" layout.
            // Characters 0 to 9 become the date and characters 11 to 15 the hour and minute; for
            // example "2020-01-02 13:45:00" gives "2020-01-02" and "13:45". A shorter value throws
            // StringIndexOutOfBoundsException.
            String date = temp.get("ReleaseTime").toString().substring(0, 10);
            String time = temp.get("ReleaseTime").toString().substring(11, 16);
            String name = temp.get("OperaterName").toString();
            String title = temp.get("NoticeTitle").toString();
            // Removes literal backslash-n pairs, meaning the two characters, not real newlines,
            // from the preview text.
            String content = temp.get("NoticeText").toString().replace("\\n", "");
            String readstate = temp.get("ReadStat").toString();
            String noticetype = temp.get("ParaConnent").toString();

            U.displayActivityImage(holder.image_editoravatar, img);

            holder.text_date.setText(date);
            holder.text_time.setText(time);
            holder.text_editorname.setText(name);
            holder.text_noticetitle.setText(title);
            holder.text_noticecontent.setText(content);
            holder.text_readstate.setText(readstate);
            holder.text_noticetype.setText(noticetype);

            // The badge border, tile colour and unread text colour follow the category. "已读"
            // always uses the read colour. A category outside these three sets no styling here, so
            // a recycled view keeps whatever it last had.
            switch (noticetype) {
                case "行政通知":
                    holder.text_noticetype.setBackgroundResource(R.drawable.notice_typeadmin_border);
                    holder.hint_tile.setBackgroundColor(getResources().getColor(R.color.admin));
                    if (readstate.equals("已读")) {
                        holder.text_readstate.setTextColor(getResources().getColor(R.color.read));
                    } else {
                        holder.text_readstate.setTextColor(getResources().getColor(R.color.admin));
                    }
                    break;
                case "公司活动":
                    holder.text_noticetype.setBackgroundResource(R.drawable.notice_typeact_border);
                    holder.hint_tile.setBackgroundColor(getResources().getColor(R.color.activity));
                    if (readstate.equals("已读")) {
                        holder.text_readstate.setTextColor(getResources().getColor(R.color.read));
                    } else {
                        holder.text_readstate.setTextColor(getResources().getColor(R.color.activity));
                    }
                    break;
                case "其他":
                    holder.text_noticetype.setBackgroundResource(R.drawable.notice_typeetc_border);
                    holder.hint_tile.setBackgroundColor(getResources().getColor(R.color.etc));
                    if (readstate.equals("已读")) {
                        holder.text_readstate.setTextColor(getResources().getColor(R.color.read));
                    } else {
                        holder.text_readstate.setTextColor(getResources().getColor(R.color.etc));
                    }
                    break;
            }

            // The click listener captures this row's map, so a recycled holder always opens the
            // notice it currently shows. The detail screen gets the raw ReleaseTime and the
            // untrimmed decoded text.
            holder.layout_notice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", temp.get("NoticeTitle").toString());
                    bundle.putString("content", temp.get("NoticeText").toString());
                    bundle.putString("name", temp.get("OperaterName").toString());
                    bundle.putString("time", temp.get("ReleaseTime").toString());
                    bundle.putString("id", temp.get("NoticeId").toString());
                    bundle.putString("state", temp.get("ReadStat").toString());
                    bundle.putString("readtype", temp.get("type").toString());
                    goCompanyNoticedetail(bundle);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero until the first setData call, so the list can be attached before any
            // data arrives.
            return mDatas != null ? mDatas.size() : 0;
        }
    }


    /**
     * Holds the views of one notice card, looked up once per inflated item; the avatar is the view
     * with id image_new.
     */
    protected class NoticeViewHolder extends RecyclerView.ViewHolder {

        final TextView text_date;
        final TextView hint_tile;
        final TextView text_editorname;
        final ImageView image_editoravatar;
        final TextView text_readstate;
        final TextView text_noticetype;
        final TextView text_noticetitle;
        final TextView text_time;
        final TextView text_noticecontent;
        final CardView layout_notice;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            hint_tile = (TextView) itemView.findViewById(R.id.hint_tile);
            text_editorname = (TextView) itemView.findViewById(R.id.text_editorname);
            image_editoravatar = (ImageView) itemView.findViewById(R.id.image_new);
            text_readstate = (TextView) itemView.findViewById(R.id.text_readstate);
            text_noticetype = (TextView) itemView.findViewById(R.id.text_noticetype);
            text_noticetitle = (TextView) itemView.findViewById(R.id.text_noticetitle);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            text_noticecontent = (TextView) itemView.findViewById(R.id.text_noticecontent);
            layout_notice = (CardView) itemView.findViewById(R.id.layout_notice);
        }
    }

}
