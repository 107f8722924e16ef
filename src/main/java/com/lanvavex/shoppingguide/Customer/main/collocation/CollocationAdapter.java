/*
 * Binds a list of three-item outfit combinations to RecyclerView rows. Each row shows a title and
 * three slots, each with an image loaded through Glide, a specification and a price prefixed with
 * the yuan sign. A tap on a row's change-group control goes to the registered listener with the
 * combination's identifier and the row position, so the host can fetch a replacement and rebind
 * that row. setDatalist stores the caller's list reference as is; the host calls it and then sends
 * the notify call itself.
 */
package com.lanvavex.shoppingguide.Customer.main.collocation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.collocation.CollocationRetdataEntity;
import com.lanvavex.shoppingguide.Customer.main.collocation.request.IOnchangeGroupClickListener;
import com.lanvavex.shoppingguide.R;

import java.util.List;

public class CollocationAdapter extends RecyclerView.Adapter<CollocationAdapter.RecommendViewHolder> {
    private Context mContext;
    /**
     * Null until setDatalist is called; getItemCount then reports zero, so no row is bound.
     */
    private List<CollocationRetdataEntity.CombinationEntity> datalist;
    /**
     * Must be set before any row is tapped, because each row's click handler calls it directly.
     */
    private IOnchangeGroupClickListener mIOnchangeGroupClickListener;

    public void setIOnchangeGroupClickListener(IOnchangeGroupClickListener IOnchangeGroupClickListener) {
        this.mIOnchangeGroupClickListener = IOnchangeGroupClickListener;
    }

    public void setDatalist(List<CollocationRetdataEntity.CombinationEntity> datalist) {
        this.datalist = datalist;
    }

    public CollocationAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecommendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecommendViewHolder holder, final int position) {
        // position is captured as final, so the click listener reports the position this row had
        // when it was bound.
        final CollocationRetdataEntity.CombinationEntity combinationEntity = datalist.get(position);
        holder.title.setText(combinationEntity.getTitle());
        Glide.with(mContext).load(combinationEntity.getImg1()).centerCrop().into(holder.img1);
        Glide.with(mContext).load(combinationEntity.getImg2()).centerCrop().into(holder.img2);
        Glide.with(mContext).load(combinationEntity.getImg3()).centerCrop().into(holder.img3);

        holder.girard1.setText(combinationEntity.getSpecification1());
        holder.girard2.setText(combinationEntity.getSpecification2());
        holder.girard3.setText(combinationEntity.getSpecification3());

        // Whatever getRetailPrice1 returns is appended after the yuan sign with no formatting; a
        // price of 129 is shown as "￥129".
        holder.price1.setText("￥" + combinationEntity.getRetailPrice1());
        holder.price2.setText("￥" + combinationEntity.getRetailPrice2());
        holder.price3.setText("￥" + combinationEntity.getRetailPrice3());

        holder.change_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIOnchangeGroupClickListener.onChangeGroupClick(combinationEntity.getIdentifying(), position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return datalist == null ? 0 : datalist.size();
    }

    /**
     * Looks up every view of a row once, when the row is inflated, so binding only sets content on
     * the cached views.
     */
    class RecommendViewHolder extends RecyclerView.ViewHolder {

        TextView title, girard1, girard2, girard3, price1, price2, price3, change_group;
        ImageView img1, img2, img3;
        LinearLayout left_wrap, center_wrap, right_wrap;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            change_group = (TextView) itemView.findViewById(R.id.change_group);
            img1 = (ImageView) itemView.findViewById(R.id.img1);
            girard1 = (TextView) itemView.findViewById(R.id.girard1);
            price1 = (TextView) itemView.findViewById(R.id.price1);
            img2 = (ImageView) itemView.findViewById(R.id.img2);
            girard2 = (TextView) itemView.findViewById(R.id.girard2);
            price2 = (TextView) itemView.findViewById(R.id.price2);
            img3 = (ImageView) itemView.findViewById(R.id.img3);
            girard3 = (TextView) itemView.findViewById(R.id.girard3);
            price3 = (TextView) itemView.findViewById(R.id.price3);
            left_wrap = (LinearLayout) itemView.findViewById(R.id.left_wrap);
            center_wrap = (LinearLayout) itemView.findViewById(R.id.center_wrap);
            right_wrap = (LinearLayout) itemView.findViewById(R.id.right_wrap);

        }
    }
}
