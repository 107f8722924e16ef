/*
 * Shows a list of image entries in a RecyclerView, each with an image loaded by Glide, a paragraph
 * and a cause text that are hidden when empty. When the adapter is built with the identification
 * "recommend", tapping an image opens RecommendCollocation with that entry's size, color code and
 * paragraph. With any other identification the tap does nothing.
 */
package com.lanvavex.shoppingguide.Customer.main.dynamic;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.dynamic.DynRetdataEntity;
import com.lanvavex.shoppingguide.Customer.main.collocation.RecommendCollocation;
import com.lanvavex.shoppingguide.R;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemAdapterViewHolder> {

    private Context mContext;

    private List<DynRetdataEntity.ActionEntity.ImgEntity> imgData;

    /**
     * Decides what a click does: only "recommend" opens the collocation screen.
     */
    private String mIdentification;

    public ItemAdapter(Context context, List<DynRetdataEntity.ActionEntity.ImgEntity> imgData, String identification) {
        this.mContext = context;
        this.imgData = imgData;
        this.mIdentification = identification;
    }

    @Override
    public ItemAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, because RecyclerView adds the view itself.
        return new ItemAdapterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.customer_dynamic_item_recommend, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows.
        return imgData != null ? imgData.size() : 0;
    }

    @Override
    public void onBindViewHolder(ItemAdapterViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView does not return it to its pool for
        // reuse by another position.
        holder.setIsRecyclable(false);
        final DynRetdataEntity.ActionEntity.ImgEntity imgEntity = imgData.get(position);
        Glide.with(mContext).load(imgEntity.getImg()).centerCrop().into(holder.img);
        holder.des.setText(imgEntity.getParagraph());
        holder.cause.setText(imgEntity.getCause());
        // An empty cause or paragraph collapses its view with GONE so it takes no space; both
        // getters must return non-null, since equals is called on the result.
        holder.cause.setVisibility(imgEntity.getCause().equals("")?View.GONE:View.VISIBLE);
        holder.des.setVisibility(imgEntity.getParagraph().equals("")?View.GONE:View.VISIBLE);

        holder.img_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIdentification.equals("recommend")) {
                    Intent intent = new Intent(mContext, RecommendCollocation.class);
                    intent.putExtra("SIZE",imgEntity.getSize());
                    intent.putExtra("COLORCODE",imgEntity.getColorCode());
                    // The paragraph text is sent as the SPECIFICATION extra, the same value shown
                    // in des.
                    intent.putExtra("SPECIFICATION",imgEntity.getParagraph());
                    mContext.startActivity(intent);
                }
            }
        });
    }

    class ItemAdapterViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout img_wrap;
        private ImageView img;
        private TextView des;
        private TextView cause;

        public ItemAdapterViewHolder(View itemView) {
            super(itemView);
            img_wrap = (LinearLayout) itemView.findViewById(R.id.img_wrap);
            img = (ImageView) itemView.findViewById(R.id.img);
            des = (TextView) itemView.findViewById(R.id.des);
            cause = (TextView) itemView.findViewById(R.id.cause);
        }
    }
}
