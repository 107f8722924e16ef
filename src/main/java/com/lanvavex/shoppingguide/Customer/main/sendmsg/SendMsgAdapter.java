/*
 * Binds message templates to cards; each card shows a title and one header/value row per TempID
 * entry. A tap on the rows is forwarded to the IOnSendTempMsgListener with that template's id and
 * noo. The list is set by reference through setSendMsgEntities, and the owner calls
 * notifyDataSetChanged afterwards; until then the list is null and no cards appear. The listener
 * must be set before a card is tapped, since the click handler calls it without a check.
 */
package com.lanvavex.shoppingguide.Customer.main.sendmsg;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.sendmsg.SendMsgEntity;
import com.lanvavex.shoppingguide.R;

import java.util.List;

public class SendMsgAdapter extends RecyclerView.Adapter<SendMsgAdapter.SendMsgViewHolder> {
    public interface IOnSendTempMsgListener{
        void onSendMsg(String id,String noo);
    }
    private IOnSendTempMsgListener mIOnSendTempMsgListener;
    public void setIOnSendTempMsgListener(IOnSendTempMsgListener listener){
        mIOnSendTempMsgListener = listener;
    }
    private List<SendMsgEntity> mSendMsgEntities;
    /**
     * This context is used to inflate the inner header/value rows.
     */
    private Context mContext;
    public void setSendMsgEntities(List<SendMsgEntity> list){
        mSendMsgEntities = list;
    }
    public SendMsgAdapter(Context context) {
     mContext = context;
    }

    @Override
    public SendMsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SendMsgViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_send_msg_item,parent,false));
    }

    @Override
    public void onBindViewHolder(SendMsgViewHolder holder, int position) {

        final SendMsgEntity entity = mSendMsgEntities.get(position);
        holder.tv_title.setText(entity.getTitle());
        // recycled holders still carry the rows of their previous item
        holder.ll_list.removeAllViews();
        // One row view is inflated and added for each TempID, so the number of rows in a card
        // matches that template's entry count.
        for (SendMsgEntity.TempID temp:entity.getTempID() ) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.customer_send_msg_list_item,holder.ll_list,false);
                TextView tvHeader = (TextView) view.findViewById(R.id.tv_header);
                TextView tvValue = (TextView) view.findViewById(R.id.tv_value);
                tvHeader.setText(temp.getHeader());
                tvValue.setText(temp.getVal());
                // Each color string goes through Color.parseColor, which accepts forms such as
                // "#RRGGBB" and throws IllegalArgumentException for an unknown string.
                tvValue.setTextColor(Color.parseColor(temp.getColor()));
                holder.ll_list.addView(view);
        }

        // The click target is ll_list, the container of the rows, not the whole item view, and the
        // entity captured at bind time supplies the id and noo that are sent.
        holder.ll_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIOnSendTempMsgListener.onSendMsg(entity.getId(),entity.getNoo());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSendMsgEntities !=null? mSendMsgEntities.size() : 0;
    }

    class SendMsgViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout ll_list;
        private TextView tv_title;

        public SendMsgViewHolder(View itemView) {
            super(itemView);
            ll_list = (LinearLayout) itemView.findViewById(R.id.ll_list);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }
}
