/*
 * Feeds the activity's list with either history rows or coupon rows, never both at once.
 * mVisibleType (0 history, 1 coupon) decides which list getItemCount reads and which holder is
 * built. The activity sets a list together with the type and then calls notifyDataSetChanged, and
 * a null list counts as zero rows.
 */
package com.lanvavex.shoppingguide.Customer.main.experience;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.experience.CouponEntity;
import com.lanvavex.shoppingguide.Community.customer.experience.CourseEntity;
import com.lanvavex.shoppingguide.R;

import java.util.List;

public class ExperienceAdapter extends RecyclerView.Adapter {

    /**
     * Every row gets the same view type, because getItemViewType follows mVisibleType and not the
     * position.
     */
    private final int ITEM_TYPE_COURSE = 0;
    private final int ITEM_TYPE_COUPON = 1;
    private Context mContext;
    private List<CourseEntity> mCourseEntityList;
    private List<CouponEntity> mCouponEntitieList;
    private int mVisibleType = 0;

    public ExperienceAdapter(Context context) {
        this.mContext = context;
    }

    public void setCouponEntities(List<CouponEntity> couponEntities, int visibleType) {
        this.mCouponEntitieList = couponEntities;
        this.mVisibleType = visibleType;
    }


    /**
     * The list is kept by reference; the activity appends pages to this same list before
     * notifying.
     */
    public void setCourseEntityList(List<CourseEntity> courseEntityList, int visibleType) {
        this.mCourseEntityList = courseEntityList;
        this.mVisibleType = visibleType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM_TYPE_COURSE)
            return new CourseHolder(from.inflate(R.layout.customer_experience_course_item, parent, false));
        else if (viewType == ITEM_TYPE_COUPON)
            return new CouponHolder(from.inflate(R.layout.customer_experience_coupon_item, parent, false));
        // Not reached while getItemViewType only returns the two ids above.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CourseHolder)
            bindCourseData((CourseHolder) holder, position);
        else if (holder instanceof CouponHolder)
            bindCouponData((CouponHolder) holder, position);
    }

    private void bindCouponData(CouponHolder holder, int position) {
        CouponEntity couponEntity = mCouponEntitieList.get(position);
        holder.tv_time.setText(couponEntity.getTitle());
        // The amount follows an X; an amount of 3 shows as X3.
        holder.tv_count.setText("X" + couponEntity.getAmount());
        Glide.with(mContext).load(couponEntity.getBackground()).centerCrop().into(holder.image);
    }

    private void bindCourseData(CourseHolder holder, int position) {
        CourseEntity courseEntity = mCourseEntityList.get(position);
        holder.tv_title.setText(courseEntity.getTitle());
        holder.tv_date.setText(courseEntity.getTime());

        String occurrence = courseEntity.getOccurrence();
        // Values containing a minus sign are coloured amber and all others green; "-50" is amber,
        // "20" is green.
        if (occurrence.contains("-")) {
            holder.tv_value.setTextColor(mContext.getResources().getColor(R.color.amber_300));
        } else {
            holder.tv_value.setTextColor(mContext.getResources().getColor(R.color.green));
        }
        holder.tv_value.setText(occurrence);
    }

    @Override
    public int getItemViewType(int position) {
        return mVisibleType == 0 ? ITEM_TYPE_COURSE : ITEM_TYPE_COUPON;
    }

    @Override
    public int getItemCount() {
        // In history mode this counts the course list, otherwise the coupon list, and a null list
        // counts 0.
        return mVisibleType == 0 ? mCourseEntityList != null ? mCourseEntityList.size() : 0 : mCouponEntitieList != null ? mCouponEntitieList.size() : 0;
    }

    private class CourseHolder extends RecyclerView.ViewHolder {

        private TextView tv_title,
                tv_date,
                tv_value;


        public CourseHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_value = (TextView) itemView.findViewById(R.id.tv_value);
        }
    }

    private class CouponHolder extends RecyclerView.ViewHolder {

        private TextView tv_time,
                tv_count;
        private ImageView image;

        public CouponHolder(View itemView) {
            super(itemView);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
