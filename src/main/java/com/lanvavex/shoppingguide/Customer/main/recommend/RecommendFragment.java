/*
 * Shows a pull-to-refresh list of recommendations headed by a sales ranking. Both are fetched from
 * the server with the same department, client and operator parameters. onCreateView builds the
 * views and the adapter, then fires the ranking request and the recommendation request. A swipe
 * refresh fires both again, while returning to the fragment reloads only the recommendations, and
 * only if the last load finished three or more minutes earlier. The adapter calls back through
 * IOclickListener to open the detail list, the message screen, a customer's dynamic page or the
 * ranking screen, and an OK result from the message screen reloads the recommendations.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.recommend.RcommendlistEntity;
import com.lanvavex.shoppingguide.Community.customer.recommend.RemRanking;
import com.lanvavex.shoppingguide.Community.customer.recommend.RemRetdataEntity;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Customer.main.ranking.RankingActivity;
import com.lanvavex.shoppingguide.Customer.main.sendmsg.SendMsgActivity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.Serializable;
import java.util.List;

public class RecommendFragment extends Fragment implements RecommendAdapter.IOclickListener {
    /**
     * Request code for SendMsgActivity; onActivityResult compares against it to decide whether to
     * reload.
     */
    private final int SENDMSGREQUESTCODE = 0;
    private SwipeRefreshLayout mSwipe;
    private TextView noData;
    private RecyclerView mRecycler;
    /**
     * Set in each recommendation request's onFinish; it stays null until the first request
     * completes, which keeps onResume from reloading before then.
     */
    public Long requestFinishTime;
    private RecommendAdapter mAdapter;
    /**
     * Last list received successfully; it stays null until one arrives, and onSuccess uses that
     * null to decide whether to show the empty-state view.
     */
    private List<RemRetdataEntity> mRemRetdataEntities;
    /**
     * params and handler are shared by both requests; each request overwrites them with its own
     * before sending.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    /**
     * Three values sent with every request: index 0 as deptcode, 1 as clientcode, 2 as
     * clientoperaterid.
     */
    private String[] common;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as mRemRetdataEntities
        // and requestFinishTime survive; onCreateView still runs again and requests both lists
        // anew.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        // Order matters: initView fills the views and common, and initAdapter must create mAdapter
        // before either request's callbacks touch it.
        initView(view);
        initAdapter(view);
        reqeustRanking(); //请求排名数据
        dataInit();//请求推荐数据
        initListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && mAdapter != null) {
            if (requestFinishTime != null) {
                // Integer division truncates to whole minutes: 179 s elapsed gives 2 and no
                // reload, while 180 s gives 3 and reloads.
                long subMinute = (System.currentTimeMillis() - requestFinishTime) / (60 * 1000);
                if (subMinute >= 3) {
                    dataInit();
                }
            }
        }
    }

    private void initView(View view) {
        noData = view.findViewById(R.id.noData);
        mSwipe = view.findViewById(R.id.swipe);
        mRecycler = view.findViewById(R.id.recycler);
        common = T.getdeptCommon(new String[3]);
    }

    private void initAdapter(View view) {
        mRecycler.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mAdapter = new RecommendAdapter(view.getContext());
        mAdapter.setIOclickListener(this);
        mRecycler.setAdapter(mAdapter);
        // Divider between the vertical rows, drawn with the app's own drawable.
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.common_list_divier));
        mRecycler.addItemDecoration(itemDecoration);
    }

    private void initListener() {
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reqeustRanking();
                dataInit();
            }
        });
    }

    public void dataInit() {
        //参数设置
        params = NewApi.getCommonParams(getContext());
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        //数据请求
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The spinner is shown for every recommendation load, including retries and loads
                // from onResume.
                mSwipe.setRefreshing(true);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<RemRetdataEntity>> retData = T.fromJsonArray(content, RemRetdataEntity.class);
                // A retcode of 0 or any retmsg other than "ok" is handled as a response without
                // data.
                if ((retData.getRetcode() == 0) || !retData.getRetmsg().equals("ok")) {
                    // The empty state appears only when nothing has been loaded yet; a list loaded
                    // earlier stays on screen.
                    if (mRemRetdataEntities == null) {
                        noData.setVisibility(View.VISIBLE);
                        mAdapter.setEntityList(null);
                        mAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                noData.setVisibility(View.GONE);
                mRemRetdataEntities = retData.getRetdata();
                mAdapter.setEntityList(mRemRetdataEntities);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Retry calls dataInit again, which builds fresh params and a fresh handler;
                // cancel only dismisses the dialog.
                T.showDialog(getContext(), "数据获取失败")
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dataInit();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create().show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mSwipe.setRefreshing(false);
                // Stamped after success and after failure alike, so onResume's three-minute clock
                // counts from the last attempt.
                requestFinishTime = System.currentTimeMillis();
            }
        };
        StateUtils.requestClient(NewApi.GETRECOMMEND, handler, params);
    }

    private void reqeustRanking() {
        params = NewApi.getCommonParams(getContext());
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<RemRanking>> retData = T.fromJsonArray(content, RemRanking.class);
                // The same response check applies here; a rejected response goes to onFailure,
                // which only defers to the base handler, so the adapter keeps its previous
                // ranking.
                if ((retData.getRetcode() == 0) || !retData.getRetmsg().equals("ok")) {
                    onFailure(new Throwable("error:" + retData.getRetmsg()));
                    return;
                }
                // An empty list leaves the current ranking in place; otherwise only the first
                // element is used.
                if (retData.getRetdata().isEmpty()) {
                    return;
                }
                mAdapter.setRemRanking(retData.getRetdata().get(0));
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        };
        StateUtils.requestClient(NewApi.RECOMMENDSALERK, handler, params);
    }

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from SendMsgActivity reloads; a canceled return leaves the list
        // untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == SENDMSGREQUESTCODE) {
            dataInit();
        }
    }

    @Override
    public void onBtnClick(String checkEvent, String title, Double planMoney, Double outPutMoney, String recommendName,
                           String noo, Long interval, List<RcommendlistEntity> rcommendlist) {
        Intent intent = new Intent();
        // "ListMore" opens the customer list of one recommendation; any other event opens the
        // message screen for the whole recommendation with an empty vipcodestr.
        if (checkEvent.equals("ListMore")) {
            intent.setClass(getContext(), RecommendMoreActivity.class);
            intent.putExtra("planMoney", planMoney);
            intent.putExtra("outPutMoney", outPutMoney);
            intent.putExtra("recommendName", recommendName);
            intent.putExtra("noo", noo);
            intent.putExtra("interval", interval);
            // Passed as a Serializable extra, so the list instance must be serializable at runtime
            // for the cast and the intent to work.
            intent.putExtra("rcommendlist", (Serializable) rcommendlist);
            getActivity().startActivity(intent);
        } else {
            intent.setClass(getContext(), SendMsgActivity.class);
            intent.putExtra("noo", noo);
            intent.putExtra("title", title);
            intent.putExtra("interval", interval);
            intent.putExtra("vipcodestr", "");
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, SENDMSGREQUESTCODE);
        }
    }

    @Override
    public void onItemViewClick(String vipcode) {
        Intent intent = new Intent(getContext(), CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        getActivity().startActivity(intent);
    }

    @Override
    public void onTopClick() {
        startActivity(new Intent(getContext(), RankingActivity.class));
    }
}
