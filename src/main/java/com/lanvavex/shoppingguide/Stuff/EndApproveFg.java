/*
 * Shows approved requests in a swipe-refreshable list that loads more items when the user scrolls
 * to the end. Every load goes through initData: an empty mindate asks for the first page, and the
 * last loaded row's mindate asks for the page after it. The caller sets isLoadMore before
 * initData, and that flag makes the success handler either append to allAppMsgJson or replace it
 * and attach a fresh adapter. isLoadingMore blocks a second end-of-list request until the first
 * one answers. Loads start when the activity is created, on swipe refresh, when the fragment
 * becomes visible to the user, and from the retry button of the failure dialog.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

//已审批
public class EndApproveFg extends Fragment {
    private SwipeRefreshLayout mSwipe;
    private RecyclerView mRecycler;
    private EndApproveFgAdapter mAdapter;
    private LinearLayoutManager mManager;
    /**
     * Updated by the scroll listener; only meaningful after a layout has happened.
     */
    private int lastVisibleItem;
    /**
     * Holds every page shown so far. It stays null until the first non-empty page arrives, and
     * that null also drives the no-data text and keeps end-of-list paging off.
     */
    private JsonArray allAppMsgJson;
    /**
     * True only for an end-of-list request; every other caller sets it false first, so the next
     * response replaces the list.
     */
    private boolean isLoadMore;
    /**
     * Guards against a second end-of-list request while one is pending; it is cleared by both
     * response callbacks.
     */
    private boolean isLoadingMore;
    private TextView noData;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.endapprovfg, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        noData = (TextView) getView().findViewById(R.id.noData);
        mSwipe = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
        mRecycler = (RecyclerView) getView().findViewById(R.id.recycler);
        mManager = new LinearLayoutManager(getContext());
        mRecycler.setLayoutManager(mManager);

        // These values must be read before the first initData call, which sends all three.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        initData("");
        initEvent();
        scrollRecycleView();
    }

    private void initEvent() {
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from the first page and replaces the list instead of
                // appending.
                isLoadMore=false;
                initData("");
                // The spinner stops as soon as the request is posted, not when the response
                // arrives.
                mSwipe.setRefreshing(false);
            }
        });
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before the views exist; the null checks skip the reload until
        // onActivityCreated has set mRecycler.
        if (isVisibleToUser && getActivity() != null && mRecycler != null) {
            isLoadMore = false;
            initData("");
            if (mAdapter != null) {
                // Redraws the current rows at once; the list is replaced again when the new
                // response arrives.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * init is sent as mindate: "" for the first page, or the last row's mindate for the next one.
     * A new handler is made per call, and it reads isLoadMore when the response arrives, not when
     * the request is sent.
     */
    private void initData(final String init) {
        params = D.getCommonParams(getActivity().getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("mindate", init);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Cleared on every response, successful or not, so the next end-of-list scroll can
                // request again.
                isLoadingMore = false;
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    final JsonArray appMsgJson = ((JsonObject) parser.parse(content))
                            .get("app_msg").getAsJsonArray().getAsJsonArray();
                    //排除无消息的状态
                    if (!appMsgJson.toString().equals("[{}]")) {
                        // A page equal to [{}] leaves allAppMsgJson untouched, so a refresh that
                        // finds nothing keeps the old rows and paging adds nothing.
                        if (isLoadMore) {
                            // Appends to the array the adapter already reads; for example, 10 rows
                            // plus a page of 10 gives positions 0 to 19, with the old positions
                            // unchanged.
                            allAppMsgJson.addAll(appMsgJson);
                            mAdapter.notifyDataSetChanged();

                        } else {
                            allAppMsgJson = null;
                            allAppMsgJson = appMsgJson;
                            // A new adapter is attached so the list starts over from the new first
                            // page.
                            mAdapter = new EndApproveFgAdapter();
                            mRecycler.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // noData is visible only while no page has ever loaded; once rows exist, later
                // empty pages or failed flags keep the list visible.
                noData.setVisibility(allAppMsgJson==null?View.VISIBLE:View.GONE);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error);
                isLoadingMore = false;
                // The fragment may already be detached when the request fails, and then there is
                // no activity to host the dialog.
                if (getActivity() == null)
                    return;
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                // The dialog can't be dismissed with back or an outside tap, so the user must
                // choose retry (重试) or exit (退出).
                alert.setCancelable(false);
                if (error != null) {
                    alert.setMessage(error.getLocalizedMessage());
                } else {
                    alert.setMessage(R.string.networkfailure);
                }

                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isLoadMore = false;
                        // Retry always reloads from the first page, even when the failed request
                        // was a load-more.
                        initData("");
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit finishes the host activity, not just this fragment.
                        getActivity().finish();
                    }
                });

                if (!getActivity().isFinishing())
                    alert.show();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(1000 * 20);
        client.post(API.GET_APPROVAL_INFO_END, params, handler);
    }


    private void scrollRecycleView() {
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checks only once scrolling stops and at least one page exists, since the next
                // request needs the last row's mindate.
                if (newState==RecyclerView.SCROLL_STATE_IDLE&&allAppMsgJson!=null){
                    lastVisibleItem=mManager.findLastVisibleItemPosition();
                    // Example: with 15 rows the last visible position is 14, and 14 + 1 == 15, so
                    // the next page is requested once; further idle events are ignored until a
                    // response clears isLoadingMore.
                    if (lastVisibleItem+1==mManager.getItemCount() && !isLoadingMore){
                        isLoadingMore=true;
                        isLoadMore=true;
                        initData(allAppMsgJson.get(allAppMsgJson.size()-1).getAsJsonObject().get("mindate").getAsString());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current while scrolling; onScrollStateChanged recomputes it before use
                // anyway.
                lastVisibleItem=mManager.findLastVisibleItemPosition();
            }
        });
    }


    /**
     * Reads rows straight from allAppMsgJson instead of keeping its own copy, so appending to that
     * array and calling notifyDataSetChanged is enough to show a new page.
     */
    class EndApproveFgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.wait_approve_item, parent, false);
            return new EndApproveFgHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EndApproveFgHolder) {
                EndApproveFgHolder approveFgHolder = (EndApproveFgHolder) holder;
                approveFgHolder.bindItem(allAppMsgJson.get(position).getAsJsonObject(), position);

            }
        }

        @Override
        public int getItemCount() {
            // Zero rows before the first non-empty page.
            return allAppMsgJson==null?0:allAppMsgJson.size();
        }


        /**
         * One row: icon, decoded title, appeal date and approval status, with a tap opening the
         * detail screen.
         */
        private class EndApproveFgHolder extends RecyclerView.ViewHolder {
            private RoundedImageView imgIcon;
            private TextView title, data;
            private RelativeLayout rl_wrap;
            private TextView wait;

            public EndApproveFgHolder(View view) {
                super(view);
                imgIcon= (RoundedImageView) itemView.findViewById(R.id.imgIcon);
                title = (TextView) itemView.findViewById(R.id.title);
                data = (TextView) itemView.findViewById(R.id.data);
                rl_wrap = (RelativeLayout) itemView.findViewById(R.id.rl_wrap);
                wait = (TextView) itemView.findViewById(R.id.wait);
            }

            private void bindItem(final JsonObject appMsgJson, final int position) {
                // The icon is loaded only when operurl is not blank after trimming.
                if (!appMsgJson.get("operurl").getAsString().trim().equals(""))
                    Glide.with(getContext()).load(appMsgJson.get("operurl").getAsString())
                            .into(imgIcon);

                String titleMsg = appMsgJson.get("title").getAsString();

                // If decoding the title fails, the error is logged and the title text is cleared.
                try {
                    String decode = D.decode(titleMsg);
                    title.setText(decode);
                } catch (Exception e) {
                    e.printStackTrace();
                    title.setText("");
                }
                // The TextView named data shows the appealdate field.
                data.setText(appMsgJson.get("appealdate").getAsString());
                // Status text is gray; stat "1" after trimming shows 已审批（同意）, meaning approved and
                // agreed, and any other value shows 已审批（未同意）, meaning approved and not agreed.
                wait.setTextColor(Color.GRAY);
                if (appMsgJson.get("stat").getAsString().trim().equals("1")) {
                    wait.setText("已审批（同意）");
                } else {
                    wait.setText("已审批（未同意）");
                }
                rl_wrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens ApproveDetail with this row's whole JSON string under DATA, using
                        // request code 0; position is the one captured at bind time and indexes
                        // allAppMsgJson.
                        Intent intent=new Intent(getContext(), ApproveDetail.class);
                        intent.putExtra("DATA",allAppMsgJson.get(position).toString());
                        startActivityForResult(intent,0);

                    }
                });
            }
        }
    }


}
