/*
 * Displays recommendation groups in a RecyclerView, optionally preceded by a summary header. When
 * mRemRanking is set, position 0 is the header and each list position maps to the mEntityList
 * index one lower; without it, positions map directly. Each group row rebuilds up to four customer
 * child views and their action buttons on every bind. All clicks are forwarded to an
 * IOclickListener. The setters only store references and trigger no refresh, so the caller decides
 * when to notify the adapter.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.recommend.RcommendBtnEntity;
import com.lanvavex.shoppingguide.Community.customer.recommend.RcommendlistEntity;
import com.lanvavex.shoppingguide.Community.customer.recommend.RemRanking;
import com.lanvavex.shoppingguide.Community.customer.recommend.RemRetdataEntity;
import com.lanvavex.shoppingguide.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class RecommendAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private RemRanking mRemRanking;
    private final int TOP_ITEM_TYPE = 0;
    private final int LIST_ITEM_TYPE = 1;
    private List<RemRetdataEntity> mEntityList;
    /**
     * Used without a null check in every click handler, so it must be set before any row is
     * clicked.
     */
    private IOclickListener mIOclickListener;

    public void setIOclickListener(IOclickListener IOclickListener) {
        mIOclickListener = IOclickListener;
    }

    public void setRemRanking(RemRanking remRanking) {
        mRemRanking = remRanking;
    }

    public void setEntityList(List<RemRetdataEntity> entityList) {
        mEntityList = entityList;
    }

    public RecommendAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        return viewType == TOP_ITEM_TYPE ? new TopViewHolder(from
                .inflate(R.layout.customer_ad_header, parent, false)) :
                new ListViewHolder(from.inflate(R.layout.customer_ad_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopViewHolder) {
            bindTopData((TopViewHolder) holder);
        } else {
            bindListData((ListViewHolder) holder, position);
        }
    }

    /**
     * fnlPosition turns the adapter position into an mEntityList index. With a header, adapter
     * position 3 reads entity 2.
     */
    private void bindListData(ListViewHolder holder, int position) {
        final int fnlPosition;
        if (mRemRanking == null) {
            fnlPosition = position;
        } else {
            fnlPosition = position - 1;
        }
        RemRetdataEntity entity = mEntityList.get(fnlPosition);
        holder.tv_title.setText(entity.getRecommendName() + "(" + entity.getNum() + ")");
        String remark = entity.getRemark();
        // The ￥ index is taken before the placeholder is replaced, and the red span assumes the
        // placeholder sits right after ￥. The span covers the sign plus the substituted number.
        int start = remark.indexOf("￥");
        // planMoney is checked first, and only the first occurrence of a placeholder is replaced.
        // Example: "Target ￥planMoney" with planMoney 500.0 becomes "Target ￥500.0". start is 7
        // and the span runs from 7 to 13, colouring "￥500.0".
        if (remark.contains("planMoney")) {
            remark = remark.replaceFirst("planMoney", String.valueOf(entity.getPlanMoney()));
            int end = String.valueOf(entity.getPlanMoney()).length();
            SpannableStringBuilder style = new SpannableStringBuilder(remark);
            style.setSpan(new ForegroundColorSpan(Color.RED), start, end + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tv_des.setText(style);
        } else if (remark.contains("outPutMoney")) {
            remark = remark.replaceFirst("outPutMoney", String.valueOf(entity.getOutPutMoney()));
            int end2 = String.valueOf(entity.getOutPutMoney()).length();
            SpannableStringBuilder style2 = new SpannableStringBuilder(remark);
            style2.setSpan(new ForegroundColorSpan(Color.RED), start, end2 + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tv_des.setText(style2);
        } else {
            holder.tv_des.setText(remark);
        }
        // Recycled holders keep their earlier children, so the container is cleared before new
        // children are inflated. Only the first four customers of the group are shown.
        holder.ll_list.removeAllViews();
        for (int i = 0; i < entity.getRcommendlist().size() && i < 4; i++) {
            final RcommendlistEntity list = entity.getRcommendlist().get(i);
            String vipCode = list.getVipCode();
            View view = LayoutInflater.from(mContext).inflate(R.layout.customer_ad_child_item, holder.ll_list, false);
            LinearLayout llWrap = view.findViewById(R.id.ll_wrap);
            RoundedImageView avatar = view.findViewById(R.id.avatar);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvDes = view.findViewById(R.id.tv_des);
            TextView tvRemark = view.findViewById(R.id.tv_remark);
            LinearLayout btnWrap = view.findViewById(R.id.btn_wrap);
            String vipImg = list.getVipImg();
            if (TextUtils.isEmpty(vipImg)) {
                avatar.setImageResource(R.drawable.defavatar);
            } else {
                Glide.with(mContext).load(vipImg).error(R.drawable.defavatar).centerCrop().into(avatar);
            }
            tvTitle.setText(list.getVipName());
            tvDes.setText(list.getMessage());
            tvRemark.setText(list.getAffair());
            // Buttons only on the last shown child
            if (i == 3 || i == entity.getRcommendlist().size() - 1) {
                // With six customers only child 3 shows buttons, and with two customers only child
                // 1 does.
                btnWrap.setVisibility(View.VISIBLE);
            } else {
                btnWrap.setVisibility(View.GONE);
            }

            // Tapping a child's body reports that child's vipCode.
            llWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIOclickListener.onItemViewClick(vipCode);
                }
            });

            // Buttons are built for every shown child from the group's shared button list,
            // including children whose btnWrap stays hidden.
            btnWrap.removeAllViews();
            for (final RcommendBtnEntity btnEntity : mEntityList.get(fnlPosition).getRcommendbtnfun()) {
                long interval = btnEntity.getReCheck_Interval();
                // ReCheck_Interval is compared with the current Unix time in seconds. A button
                // appears only when that value is not later than now, so a value of 0 always shows
                // the button.
                long betweentime = System.currentTimeMillis() / 1000 - interval;
                if (betweentime >= 0) {
                    View viewbtn = LayoutInflater.from(mContext).
                            inflate(R.layout.customer_ad_child_event_item, btnWrap, false);
                    TextView btn = viewbtn.findViewById(R.id.btn);
                    btn.setText(btnEntity.getButtonTitle());
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The group is looked up again at click time, so the click reports
                            // whatever group is at that index when it happens.
                            RemRetdataEntity list = mEntityList.get(fnlPosition);
                            mIOclickListener.onBtnClick(btnEntity.getCheckEvent(), btnEntity.getButtonTitle(),
                                    list.getPlanMoney(), list.getOutPutMoney(), list.getRecommendName(),
                                    btnEntity.getNoo(), btnEntity.getReCheck_Interval(), list.getRcommendlist());
                        }
                    });
                    btnWrap.addView(viewbtn);
                }
            }
            holder.ll_list.addView(view);
        }
    }

    /**
     * Only reached when mRemRanking is non-null, because the header view type is returned only in
     * that case.
     */
    private void bindTopData(TopViewHolder holder) {
        holder.tvRemark1.setText(mRemRanking.getRemark1());
        holder.tvRemark2.setText(mRemRanking.getRemark2());
        holder.tvVal1.setText(mRemRanking.getVal1());
        holder.tvVal2.setText(mRemRanking.getVal2());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIOclickListener.onTopClick();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Without a header, position 0 is an ordinary list row.
        return position == 0 && mRemRanking != null ? TOP_ITEM_TYPE : LIST_ITEM_TYPE;
    }

    @Override
    public int getItemCount() {
        // The header adds one row, and a null entity list adds none. Example: a header plus 5
        // groups gives 6.
        int size = 0;
        if (mRemRanking != null) {
            size++;
        }
        if (mEntityList != null) {
            size += mEntityList.size();
        }
        return size;
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;
        private TextView tv_des;
        private LinearLayout ll_list;

        public ListViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_des = itemView.findViewById(R.id.tv_des);
            ll_list = itemView.findViewById(R.id.ll_list);
        }
    }

    private class TopViewHolder extends RecyclerView.ViewHolder {

        private TextView tvRemark1;
        private TextView tvRemark2;
        private TextView tvVal1;
        private TextView tvVal2;

        public TopViewHolder(View itemView) {
            super(itemView);
            tvRemark1 = itemView.findViewById(R.id.tv_remark1);
            tvRemark2 = itemView.findViewById(R.id.tv_remark2);
            tvVal1 = itemView.findViewById(R.id.tv_val1);
            tvVal2 = itemView.findViewById(R.id.tv_val2);
        }
    }

    /**
     * Receives header taps, child taps with the customer's vipCode, and action-button taps. A
     * button tap carries the button's event, title, noo and interval together with the group's
     * amounts, name and customer list.
     */
    public interface IOclickListener {
        void onTopClick();

        void onItemViewClick(String vipcode);

        void onBtnClick(String checkEvent, String buttonTitle, Double planMoney, Double outPutMoney, String recommendName, String noo, Long reCheck_interval, List<RcommendlistEntity> rcommendlist);
    }
}
