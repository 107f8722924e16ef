/*
 * Binds a member's action entries as list cards, each showing a title, a subtitle, a type tag, an
 * optional nested image list and a row of action buttons. setDates replaces the data and redraws
 * the list. Button taps go through IOnclickListener to the host screen, along with that button's
 * event, noo, title and interval.
 */
package com.lanvavex.shoppingguide.Customer.main.dynamic;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.dynamic.DynRetdataEntity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;

import java.util.List;

public class CustomerDynamicAdapter extends RecyclerView.Adapter<CustomerDynamicAdapter.ItemDynamicViewHolder> {
    private List<DynRetdataEntity.ActionEntity> mDates;
    private Context mContext;
    /**
     * Must be set before any button is tapped, because the click handler calls it directly.
     */
    private IOnclickListener mIOnclickListener;

    public void setIOnclickListener(IOnclickListener IOnclickListener) {
        mIOnclickListener = IOnclickListener;
    }


    public CustomerDynamicAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws every row.
     */
    public void setDates(List<DynRetdataEntity.ActionEntity> dates) {
        this.mDates = dates;
        notifyDataSetChanged();
    }

    @Override
    public ItemDynamicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemDynamicViewHolder(LayoutInflater.from(mContext).inflate(R.layout.customer_dynamic_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemDynamicViewHolder holder, final int position) {
        final DynRetdataEntity.ActionEntity actionEntity = mDates.get(position);
        holder.title.setText(actionEntity.getTitle());
        holder.description.setText(actionEntity.getSubtitle());
        holder.event.setText(actionEntity.getType());
        holder.ll_go_follow.setVisibility(actionEntity.getBtnFun().size() == 0 ? View.GONE : View.VISIBLE);
        // An empty subtitle hides its whole wrapper, and an empty type hides the event tag.
        holder.des_wrap.setVisibility(actionEntity.getSubtitle().equals("")? View.GONE : View.VISIBLE);
        holder.event.setVisibility(actionEntity.getType().equals("")? View.GONE : View.VISIBLE);
        holder.recycler.setVisibility(actionEntity.getImg().size() == 0 ? View.GONE : View.VISIBLE);
        // Holders are reused, so the previous row's buttons are removed first; otherwise buttons
        // would pile up on each bind.
        holder.ll_go_follow.removeAllViews();
        for (final DynRetdataEntity.ActionEntity.BtnEntity btn : actionEntity.getBtnFun()) {
            // getReCheck_Interval is compared with the current time in seconds. For example, with
            // a value of 1,700,000,000 and a current time of 1,699,999,000, the difference is
            // -1000 and the button is skipped; it appears once the current time reaches that
            // value.
            if (System.currentTimeMillis() / 1000 - btn.getReCheck_Interval() >= 0) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.customer_dynamic_event_item, holder.ll_go_follow, false);
                TextView goFollow = (TextView) view.findViewById(R.id.go_follow);
                goFollow.setText(btn.getButtonTitle());
                goFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the button's own fields, captured as a final variable for this
                        // listener.
                        mIOnclickListener.onClickBtnEvent(btn.getCheckEvent(), btn.getNoo(), btn.getButtonTitle(), btn.getReCheck_Interval());
                    }
                });
                holder.ll_go_follow.addView(view);
            }
        }
        // The nested list gets a new layout manager and a new ItemAdapter on every bind, built
        // from this row's images and type.
        if (actionEntity.getImg().size() != 0){
            holder.recycler.setLayoutManager(new LinearLayoutManager(mContext));
            holder.recycler.setAdapter(new ItemAdapter(mContext, actionEntity.getImg(), actionEntity.getType()));
        }

    }

    @Override
    public int getItemCount() {
        // Returns 0 until setDates has been called.
        return mDates != null ? mDates.size() : 0;
    }

    class ItemDynamicViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, event;
        RelativeLayout des_wrap;
        LinearLayout ll_go_follow;
        BetterRecyclerView recycler;

        public ItemDynamicViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            event = (TextView) itemView.findViewById(R.id.event);
            ll_go_follow = (LinearLayout) itemView.findViewById(R.id.ll_go_follow);
            recycler = (BetterRecyclerView) itemView.findViewById(R.id.recycler);
            des_wrap = (RelativeLayout) itemView.findViewById(R.id.des_wrap);
        }
    }

    /**
     * The host implements this to handle action-button taps; CustomerDynamic opens either the
     * send-message page or the details page, depending on checkEvent.
     */
    public interface IOnclickListener {
        /**
         * @param checkEvent 事件ID
         * @param reCheck_Interval 间隔
         */
        void onClickBtnEvent(String checkEvent, String noo, String title, Long reCheck_Interval);
    }

}
