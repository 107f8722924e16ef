/*
 * Shows the twelve-or-so month cells of a picker grid as "N月" labels and colours the cell that
 * matches the stored current month. The caller gives it a list of Calendars through setData and a
 * listener that receives the tapped Calendar. Both the constructor and setCurrent clone the given
 * Calendar, so the caller's later changes do not move the highlight until setCurrent is called
 * again.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthViewHolder>{
    private Context mContext;
    private ArrayList<Calendar> data;
    private Calendar current;

    MonthAdapter(Context context, Calendar calendar){
        mContext=context;
        // The clone keeps the highlight fixed even while the caller keeps changing its own
        // Calendar.
        current=(Calendar) calendar.clone();
    }

    /**
     * Must be called before the RecyclerView asks for getItemCount, because data is null until
     * then.
     */
    public void setData(ArrayList<Calendar> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    private OnClickMonthItemListener mOnClickMonthItemListener;

    public void setOnClickMonthItemListener(OnClickMonthItemListener onClickMonthItemListener) {
        mOnClickMonthItemListener = onClickMonthItemListener;
    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.area_month_alert_item,parent,false);
        return new MonthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MonthViewHolder holder, int position) {
        final Calendar begin=data.get(position);
        // Calendar.MONTH is zero-based, so 0 is shown as "1月" and 11 as "12月".
        String text_month=(begin.get(Calendar.MONTH)+1)+"月";
        holder.month.setText(text_month);
        if (isCurrentMonth(begin,current)){
            holder.month.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }else {
            holder.month.setTextColor(mContext.getResources().getColor(R.color.grey_600));
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The listener must be set before the user can tap a cell. It receives the same
               // Calendar object that is in data.
               mOnClickMonthItemListener.clickMonthItem(begin);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    class MonthViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout root;
        private TextView month;
        MonthViewHolder(View itemView) {
            super(itemView);
            root=(LinearLayout)itemView.findViewById(R.id.root);
            month=(TextView)itemView.findViewById(R.id.month);
        }
    }

    public void setCurrent(Calendar current) {
        this.current=(Calendar) current.clone();
    }

    private boolean isCurrentMonth(Calendar begin, Calendar current){
        // Both dates are reduced to a yyyyMM integer, so two dates in the same year and month but
        // on different days count as equal.
        SimpleDateFormat format=new SimpleDateFormat("yyyyMM");
        int l=Integer.parseInt(format.format(begin.getTime()));
        int m=Integer.parseInt(format.format(current.getTime()));
        return l==m;
    }

    public interface OnClickMonthItemListener{
        void clickMonthItem(Calendar begin);
    }
}
