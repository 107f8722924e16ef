/*
 * Loads the follower list from NewApi.FANSLISTINFO and shows it in an expandable RecyclerView with
 * pull-to-refresh. onCreateView reads three codes from T.getdeptCommon into common, finds the
 * views, starts the first request and registers the swipe listener. onViewCreated then builds the
 * expandable manager and the adapter. Each requestData call posts the codes with a fresh handler.
 * The handler drives the refresh spinner, fills the adapter or shows the server message, and
 * offers a retry dialog on failure. It also stamps requestFinishTime, which onResume uses to
 * refresh at most once every three minutes.
 */
package com.lanvavex.shoppingguide.Customer.main.follower;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.follower.FowRetdataEntity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.List;

/**
 * The adapter and the swipe, nodata and recycler views are shared between the lifecycle methods
 * and the handler callbacks.
 */
public class FollowerFragment extends Fragment {
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private RecyclerView recycler;
    private String[] common;
    private ListViewAdapter mAdapter;
    private SwipeRefreshLayout swipe;
    private TextView nodata;
    /**
     * Stays null until the first request finishes, so onResume does not fire a second request
     * while the first one is still running.
     */
    public Long requestFinishTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_follower_fragment, container, false);
        common = T.getdeptCommon(new String[3]);
        findView(view);
        requestData();
        initListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when the fragment is visible to the user, the adapter exists and a
        // request has already finished at least once.
        if (getUserVisibleHint() && mAdapter != null && requestFinishTime != null) {
            Long dTime = System.currentTimeMillis() - requestFinishTime;
            // Integer division works in whole minutes. For example, 179000 ms gives 2, so the
            // method returns. 180000 ms gives 3, so the data is requested again.
            if (dTime / 1000 / 60 < 3)
                return;
            requestData();
        }
    }

    private void findView(View view) {
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        nodata = (TextView) view.findViewById(R.id.nodata);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recycler.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // No saved state is passed, so groups start from the default state, which is collapsed
        // here. The manager must be attached to the recycler before it wraps the adapter.
        final RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(null);
        mRecyclerViewExpandableItemManager.setDefaultGroupsExpandedState(false);
        // 绑定适配器
        mRecyclerViewExpandableItemManager.attachRecyclerView(recycler);

        mAdapter = new ListViewAdapter(getContext());
        mAdapter.setHasStableIds(true); // this is required for expandable feature.

        // The RecyclerView gets the wrapped adapter, not mAdapter itself. Data still goes through
        // mAdapter.setData.
        recycler.setAdapter(mRecyclerViewExpandableItemManager.createWrappedAdapter(mAdapter));
        recycler.addItemDecoration(
                new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));
    }


    /**
     * New params and a new handler are built on every call, so retry, swipe and resume each send
     * an independent request with the same three codes.
     */
    private void requestData() {
        params = NewApi.getCommonParams(getContext());
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                swipe.setRefreshing(true);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<FowRetdataEntity>> retData = T.fromJsonArray(content, FowRetdataEntity.class);
                // Only retcode 1 replaces the list. Any other code keeps the old rows and shows
                // retmsg in the nodata view.
                if (retData.getRetcode() == 1) {
                    mAdapter.setData(retData.getRetdata());
                    nodata.setVisibility(View.GONE);
                } else {
                    nodata.setVisibility(View.VISIBLE);
                    nodata.setText(retData.getRetmsg());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // The error message becomes the dialog text. The retry button calls requestData
                // again, and cancel just closes the dialog.
                T.showDialog(getContext(),error.getMessage())
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestData();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create().show();
            }

        @Override
            public void onFinish () {
                super.onFinish();
                swipe.setRefreshing(false);
                // Runs after both success and failure, so the resume throttle counts from the end
                // of the last attempt.
                requestFinishTime = System.currentTimeMillis();
            }
        };

        StateUtils.requestClient(NewApi.FANSLISTINFO,handler,params);
    }

    private void initListener() {
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });
    }

    public static FollowerFragment newInstance() {
        FollowerFragment fragment = new FollowerFragment();
        return fragment;
    }
}
