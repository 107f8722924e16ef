/*
 * Shows the tracking history of one shipment. A courier code, tracking number and company name
 * arrive as intent extras, and the number and company are displayed at once. searchCourier is then
 * called on the data repository with the code and number while the loading indicator stays
 * visible. A success with retcode 1 and message "ok" shows the content, turns the state code into
 * status text and hands the entry list to ListAdapter. Any other response, or an error, hides the
 * content and shows a message in the no-data view. ListAdapter binds each entry's time and text
 * into rows built by ListViewHolder.
 */
package com.lanvavex.shoppingguide_new.activities.logisticstracking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.data.model.WLGZInfo;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

public class LogisticsTrackingActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private TextView mTvStatus, mTvCompany, mTvNumber, mTvNoData;
    private LinearLayout mLayoutContent;
    private Toolbar mToolbar;
    private AVLoadingIndicatorView mIndicator;

    private ListAdapter mAdapter;

    private String mCom, mNum, mCompanyName;

    private static final String ARGS_COM = "args_com";
    private static final String ARGS_NUM = "args_num";
    private static final String ARGS_NAME = "args_name";

    /**
     * com and num are sent to the courier query; companyName is only displayed.
     */
    public static void startActivity(Activity activity, String com, String num, String companyName) {
        Intent intent = new Intent(activity, LogisticsTrackingActivity.class);
        intent.putExtra(ARGS_COM, com);
        intent.putExtra(ARGS_NUM, num);
        intent.putExtra(ARGS_NAME, companyName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logistics_tracking_activity);
        Intent intent = getIntent();
        mCom = intent.getStringExtra(ARGS_COM);
        mNum = intent.getStringExtra(ARGS_NUM);
        mCompanyName = intent.getStringExtra(ARGS_NAME);
        // initView must run first, because the toolbar and adapter calls below use the fields it
        // fills.
        initView();
        showToolbarWithBackBtn(mToolbar);
        // The adapter is attached before loading with no list yet, so the list shows zero rows
        // until a successful response.
        mRecyclerView.setAdapter(mAdapter = new ListAdapter());
        mTvCompany.setText(mCompanyName);
        mTvNumber.setText(mNum);
        loadData();
    }

    private void loadData() {
        // The observer is wrapped by the base class helper under the tag "searchCourier";
        // onSuccess and onError each switch the indicator off and choose between content and the
        // no-data view.
        getDataRepository().searchCourier(mCom, mNum, newSingleObserver("searchCourier", new DisposableSingleObserver<WLGZInfo>() {
            @Override
            public void onSuccess(WLGZInfo value) {
                // Both conditions are needed: retcode 1 alone, with a message other than "ok", is
                // treated as a failure.
                if (value.getRetcode() == 1 && value.getRetdata().getMessage().equals("ok")) {
                    mIndicator.setVisibility(View.GONE);
                    mLayoutContent.setVisibility(View.VISIBLE);
                    mTvNoData.setVisibility(View.GONE);
                    // Map the courier state code to its display text
                    String state = value.getRetdata().getState();
                    switch (state) {
                        case "0":
                            mTvStatus.setText("在途中");
                            break;
                        case "1":
                            mTvStatus.setText("已揽收");
                            break;
                        case "2":
                            mTvStatus.setText("疑难");
                            break;
                        case "3":
                            mTvStatus.setText("已签收");
                            break;
                        case "4":
                            mTvStatus.setText("退签");
                            break;
                        case "5":
                            mTvStatus.setText("同城派送中");
                            break;
                        case "6":
                            mTvStatus.setText("退回");
                            break;
                        case "7":
                            mTvStatus.setText("转单");
                            break;
                    }
                    // The adapter keeps the returned list itself and redraws everything; there is
                    // no per-item diff.
                    mAdapter.setDataBean(value.getRetdata().getData());
                    mAdapter.notifyDataSetChanged();
                } else {
                    // A non-ok response goes through the same path as a real error, so the
                    // server's message becomes the no-data text; for example, retcode 0 with
                    // message "no result" shows "no result".
                    onError(new Throwable(value.getRetdata().getMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                mIndicator.setVisibility(View.GONE);
                mLayoutContent.setVisibility(View.GONE);
                mTvNoData.setVisibility(View.VISIBLE);
                mTvNoData.setText(e.getMessage());
            }
        }));
    }

    private void initView() {
        mIndicator = findViewById(R.id.indicator);
        mToolbar = findViewById(R.id.toolbar);
        mLayoutContent = findViewById(R.id.layout_content);
        mTvStatus = findViewById(R.id.tv_status);
        mTvCompany = findViewById(R.id.tv_company);
        mTvNoData = findViewById(R.id.tv_noData);
        mTvNumber = findViewById(R.id.tv_number);
        mRecyclerView = findViewById(R.id.recyclerView);
    }

    class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        /**
         * Stays null until the first successful response; getItemCount reports 0 in that case.
         */
        private List<WLGZInfo.RetData.DataBean> mDataBean;

        void setDataBean(List<WLGZInfo.RetData.DataBean> dataBean) {
            mDataBean = dataBean;
        }

        @NonNull
        @Override
        public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return ListViewHolder.newInstance(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
            // Rows are looked up by the holder's layout position, which matches the position
            // argument while the list is replaced only as a whole.
            WLGZInfo.RetData.DataBean dataBean = mDataBean.get(holder.getLayoutPosition());
            holder.mTvDate.setText(dataBean.getTime());
            holder.mTvDes.setText(dataBean.getContext());
        }

        @Override
        public int getItemCount() {
            return mDataBean != null ? mDataBean.size() : 0;
        }
    }

    static class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvDot, mTvLine, mTvDate, mTvDes;

        public static ListViewHolder newInstance(@NonNull ViewGroup parent) {
            // attachToRoot is false because RecyclerView adds the row itself, and the parent is
            // still passed so the row's layout params are resolved.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logistics_tracking_item, parent, false);
            return new ListViewHolder(view);
        }

        private ListViewHolder(View itemView) {
            super(itemView);
            mTvDot = itemView.findViewById(R.id.tv_dot);
            mTvLine = itemView.findViewById(R.id.tv_line);
            mTvDate = itemView.findViewById(R.id.tv_date);
            mTvDes = itemView.findViewById(R.id.tv_des);
        }
    }

}
