/*
 * Shows the recommendation types as rows with on/off switches and sends a change to the server
 * whenever a switch is flipped. onCreate looks up the views, sets up the toolbar and the adapter,
 * then creates the two request objects. RecSettingRequest fetches the list and reports through
 * RecSettingCallback, which swaps between the loading indicator and the list and hands the rows to
 * the inner adapter. Flipping a switch calls CloseOrOpenRecRequest.closeRecommend, and its result
 * comes back through ICloseOrOpenRecommend as a toast or an error dialog. initView must run first,
 * because every later step uses the views it looks up.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.recommend.RecSettingEntity;
import com.lanvavex.shoppingguide.Customer.main.recommend.request.CloseOrOpenRecRequest;
import com.lanvavex.shoppingguide.Customer.main.recommend.request.ICloseOrOpenRecommend;
import com.lanvavex.shoppingguide.Customer.main.recommend.request.RecSettingCallback;
import com.lanvavex.shoppingguide.Customer.main.recommend.request.RecSettingRequest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.T;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.kyleduo.switchbutton.SwitchButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class RecommendSetting extends AppCompatActivity implements RecSettingCallback,ICloseOrOpenRecommend {
    private ImageView back;
    private TextView  title;
    private RecyclerView recycler;
    private RecSettingAdapter mAdapter;
    private AVLoadingIndicatorView indicator;
    private RecSettingRequest mRecSettingRequest;
    private CloseOrOpenRecRequest mCloseOrOpenRecRequest;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_setting);
        initView();
        initToolbar();
        initAdapter();
        // requestData comes last because the fetch starts as soon as RecSettingRequest is
        // constructed, and its callbacks use indicator, recycler and mAdapter.
        requestData();
    }

    private void requestData() {
        mRecSettingRequest = new RecSettingRequest(this);
        mRecSettingRequest.setRecommendCallback(this);
        // mCloseOrOpenRecRequest must exist before any switch can be toggled, since the row
        // listeners call it directly.
        mCloseOrOpenRecRequest = new CloseOrOpenRecRequest(this);
        mCloseOrOpenRecRequest.setICloseOrOpenRecommend(this);
    }
    private void initToolbar(){
        title.setText("设置");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initAdapter(){
        mAdapter = new RecSettingAdapter();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(this,R.drawable.list_divider_h),true));
        recycler.setAdapter(mAdapter);
    }
    private void initView(){
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
    }

    @Override
    public void onCallbackStart() {
      // While loading, the list is removed from layout (GONE) and only the spinner shows; both the
      // success and failure callbacks reverse this.
      indicator.setVisibility(View.VISIBLE);
      recycler.setVisibility(View.GONE);
    }

    @Override
    public void onCallbackSuccess(ResponseRetData<List<RecSettingEntity>> retData) {
        indicator.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
        // A null or empty list returns before the adapter changes, so the adapter keeps the rows it
        // already had.
        if (retData.getRetdata()==null || retData.getRetdata().size()==0) return;
        List<RecSettingEntity> retdata = retData.getRetdata();
        mAdapter.setRecSettingEntities(retdata);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCallbackFaiule(String msg) {
      // The failure message is not shown; the list becomes visible again with whatever rows it
      // already held.
      indicator.setVisibility(View.GONE);
      recycler.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCloseRecommendOnsuccess(int position) {
           // position is not used here; the switch already shows the new state, so only a long
           // toast confirms it.
           T.showLong(this,"设置成功！");
    }

    @Override
    public void onCloseRecommendOnFaiule() {
            // The dialog offers only a cancel button, and the switch keeps the state the user set.
            T.showDialog(this,"设置失败!").setNegativeButton("取消",null).show();
    }

    /**
     * Holds one row's label and switch, looked up once when the row view is inflated.
     */
    class RecSettingViewHolder extends RecyclerView.ViewHolder{
        TextView des;
        SwitchButton event;

        public RecSettingViewHolder(View itemView) {
            super(itemView);
            des = (TextView) itemView.findViewById(R.id.des);
            event = (SwitchButton) itemView.findViewById(R.id.event);
        }
    }
    /**
     * Shows the list handed over by onCallbackSuccess; the reference is stored as is, and the
     * caller runs notifyDataSetChanged after replacing it.
     */
    class RecSettingAdapter extends RecyclerView.Adapter<RecSettingViewHolder>{
        private List<RecSettingEntity> mRecSettingEntities;
        public void setRecSettingEntities(List<RecSettingEntity> list){
            mRecSettingEntities = list;
        }
        @Override
        public RecSettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecSettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_setting_item,parent,false));
        }

        @Override
        public void onBindViewHolder(RecSettingViewHolder holder, final int position) {
            final RecSettingEntity entity = mRecSettingEntities.get(position);
            holder.des.setText(entity.getRecommendName());
           // The old listener is removed before setChecked because a recycled holder still carries
           // the listener of its previous row, and setChecked would fire it and send a request for
           // the wrong item.
           holder.event.setOnCheckedChangeListener(null);
           // A state of "0" shows the switch off; any other value, such as "1", shows it on.
           if (entity.getState().equals("0")){
               holder.event.setChecked(false);
           }else {
               holder.event.setChecked(true);
           }
            holder.event.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking sends ShowOrHide "1" and unchecking sends "0", both with type "2"
                    // and the row position captured at bind time, which is handed back in
                    // onCloseRecommendOnsuccess.
                    if (isChecked) {
                        mCloseOrOpenRecRequest.closeRecommend(entity.getRecommendType(), "1", "2", position);
                    }else {
                        mCloseOrOpenRecRequest.closeRecommend(entity.getRecommendType(),"0","2",position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Until the first successful fetch the list is null, so the adapter shows no rows.
            return mRecSettingEntities==null? 0:mRecSettingEntities.size();
        }
    }
}
