/*
 * Shows a pull-to-refresh customer screen whose list starts with a grid of menu tiles followed by
 * customer rows. The fragment creates the list adapter in onCreate and builds the request helper
 * in onViewCreated. After that, a swipe, or a resume at least three minutes after the last
 * finished request, calls getMenuNum and then updateCustomerInfo. Results come back through the
 * RequestCallback methods. These stop the spinner, drop the department tile for non-managers, and
 * push the menu and customer rows into the adapter before redrawing it.
 */
package com.lanvavex.shoppingguide.Customer.main.customer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavex.shoppingguide.Community.customer.menu.CusMenu;
import com.lanvavex.shoppingguide.Customer.main.customer.request.CustoemrRequest;
import com.lanvavex.shoppingguide.Customer.main.customer.request.RequestCallback;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;

import java.util.List;
import java.util.Map;

public class CustomerFragment extends Fragment implements RequestCallback {
    private SwipeRefreshLayout mSwipe;
    private RecyclerView mRecycler;
    /**
     * Read once in onCreate, so a change in the user's role is not seen until the fragment is
     * created again.
     */
    private boolean mDeptManager;
    private CustoemrRequest mCustoemrRequest;
    private CustomerListAdapter mCustomerListAdapter;

    public CustomerFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once and the adapter and flag survive
        // configuration changes, while onViewCreated builds a new view and request helper each
        // time.
        setRetainInstance(true);
        mCustomerListAdapter = new CustomerListAdapter(getContext());
        mDeptManager = U.isDeptManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh when the fragment is not the one the user is looking at, for example a
        // hidden page in a pager.
        if (getUserVisibleHint()) {
            //设置可见时更新数据
            if (mCustomerListAdapter != null) {
                // A null finish time means no request has finished yet, so resuming never starts
                // an automatic refresh before the first result.
                if (mCustoemrRequest.requestFinishTime != null) {
                    // Integer division rounds the age down to whole minutes. A gap of 179000 ms
                    // gives 2, so there is no refresh. A gap of 180000 ms gives 3 and triggers
                    // one.
                    if (((System.currentTimeMillis() - mCustoemrRequest.requestFinishTime) / 1000 / 60) >= 3) {
                        //距上次请求结束满3分钟时 更新数据
                        mCustoemrRequest.getMenuNum();
                        mCustoemrRequest.updateCustomerInfo();
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cus_page_fragment, container, false);
        mSwipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        mRecycler = (RecyclerView) view.findViewById(R.id.recycler);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here rather than in onCreate because it needs the current context and this
        // fragment as its callback.
        mCustoemrRequest = new CustoemrRequest(getContext(), this);
        initView(view);
        initListener();
    }

    public static CustomerFragment newInstance() {
        return new CustomerFragment();
    }

    private void initListener() {
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The two calls are made in this order, matching onResume. The menu callback is
                // what stops the spinner the swipe started.
                mCustoemrRequest.getMenuNum();
                mCustoemrRequest.updateCustomerInfo();
            }
        });
    }

    private void initView(View view) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        mRecycler.setLayoutManager(linearLayoutManager);
        mRecycler.setHasFixedSize(false);

        mRecycler.setAdapter(mCustomerListAdapter);
    }

    @Override
    public void onMenuMubStart() {
        // Also runs for refreshes started from onResume, so the spinner shows even without a
        // swipe.
        mSwipe.setRefreshing(true);
    }

    @Override
    public void onMenuMubSuccess(CusMenu cusMenu, List<Map<String, Object>> mCustomerItems) {
        // Entries are taken out of this list before the menu is handed to the adapter, so the
        // header grid only ever sees what is left.
        List<CusMenu.VipManageMenuMsgEntity> entityList = cusMenu.getVipManageMenu_msg();
        mSwipe.setRefreshing(false);
        if (!mDeptManager) {
            //不是部门经理的话隐藏店铺会员菜单
            for (int i = 0; i < entityList.size(); i++) {
                if (entityList.get(i).getPara().equals("VipDept")) {
                    entityList.remove(i);
                }
            }
        }
        // The menu must be set first. The list adapter reports zero rows while it has no menu, and
        // it forwards the menu to the header grid.
        mCustomerListAdapter.setCusMenu(cusMenu);
        mCustomerListAdapter.setCustomerItems(mCustomerItems);
        mCustomerListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMenuMubFaiule(String msg) {
        // On failure the old list stays on screen and only the spinner is stopped before the
        // message is shown.
        mSwipe.setRefreshing(false);
        T.showShort(getContext(), msg);
    }
}
