/*
 * Renders a ranking list in a RecyclerView. Positions 1 to 3 use a medal layout, and all other
 * positions use a plain row layout. setDatas swaps in a list and a type that decides whether
 * scores get a currency prefix, then refreshes the view. getItemViewType picks the layout per
 * position, onCreateViewHolder inflates it, and onBindViewHolder fills in rank, score, name and
 * avatar, loading remote avatars with Glide. Position 0 is styled as a highlighted row with a
 * bottom margin and an orange score.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.ranking.RankListEntity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<RankListEntity> mListEntities;
    /**
     * Type passed in with the data. Values 0 and 3 make scores show with a "￥ " prefix, and any
     * other value shows the bare number.
     */
    private int mType;
    /**
     * Shared view type for positions 1, 2 and 3. It never clashes with the position-based types,
     * because getItemViewType returns a raw position only for 0 and 4 upward.
     */
    private final int RANKING_LIST_FIRST_THREE_ITEM = 1;

    public RankingAdapter(Context context) {
        mContext = context;
    }

    /**
     * Stores the list reference and the type, then rebinds every row through notifyDataSetChanged.
     * A null list shows zero rows.
     */
    public void setDatas(List<RankListEntity> datas, int type) {
        mListEntities = datas;
        mType = type;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the shared top-three type gets the plain row, including type 0
        // for position 0.
        return viewType == RANKING_LIST_FIRST_THREE_ITEM ? new RankingThreeViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.ranking_list_first_three_item, parent, false)) : new RankingListViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.ranking_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RankListEntity rankListEntity = mListEntities.get(position);
        if (holder instanceof RankingThreeViewHolder) {
            RankingThreeViewHolder rankingThreeViewHolder = (RankingThreeViewHolder) holder;
            // Only positions 1 to 3 reach this branch, so the else covers position 3. The medal
            // image is chosen by position, not by the entity's rank field.
            if (position == 1) {                                        //第一名
                rankingThreeViewHolder.icon.setImageResource(R.drawable.rank_first);
            } else if (position == 2) {                               //第二名
                rankingThreeViewHolder.icon.setImageResource(R.drawable.rank_two);
            } else {                                                    //第三名
                rankingThreeViewHolder.icon.setImageResource(R.drawable.rank_three);
            }

            float results = rankListEntity.getResults();
            // Example: with type 0 and results 1250.5 the text is "￥ 1250.5", and with type 1 it
            // is "1250.5".
            if (mType == 0 || mType == 3) {
                rankingThreeViewHolder.achieve.setText("￥ " + String.valueOf(results));
            } else {
                rankingThreeViewHolder.achieve.setText(String.valueOf(results));
            }

            rankingThreeViewHolder.name.setText(rankListEntity.getName());
            String url = rankListEntity.getImg();
            // A null or empty URL falls back to the default avatar. Otherwise Glide loads the
            // image and center-crops it.
            if (TextUtils.isEmpty(url)) {
                rankingThreeViewHolder.avatar.setImageResource(R.drawable.defavatar);
            } else {
                Glide.with(mContext).load(url).centerCrop().into(rankingThreeViewHolder.avatar);
            }
        } else if (holder instanceof RankingListViewHolder) {
            RankingListViewHolder rankingListViewHolder = (RankingListViewHolder) holder;
            // Position 0 shows the spelled-out rank label and hides the bare number, and every
            // other plain row does the reverse. For rank 12, position 0 shows "第12名" while a later
            // row shows "12".
            rankingListViewHolder.first_name.setVisibility(position == 0 ? View.GONE : View.VISIBLE);//第一个
            rankingListViewHolder.sub_first_name.setVisibility(position == 0 ? View.VISIBLE : View.GONE);//第一个
            // These margin and colour changes are never reset. Position 0 has its own view type 0,
            // so this holder is only ever bound to position 0 again.
            if (position == 0) {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width, content height
                // and a 16dp bottom margin.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(0, 0, 0, D.dp2px(mContext, 16));
                rankingListViewHolder.itemView.setLayoutParams(layoutParams);
                rankingListViewHolder.achieve.setTextColor(mContext.getResources().getColor(R.color.orange_300));
            }

            float results = rankListEntity.getResults();
            if (mType == 0 || mType == 3) {
                rankingListViewHolder.achieve.setText("￥ " + String.valueOf(results));
            } else {
                rankingListViewHolder.achieve.setText(String.valueOf(results));
            }

            rankingListViewHolder.sub_first_name.setText("第" + String.valueOf(rankListEntity.getRank()) + "名");
            rankingListViewHolder.first_name.setText(String.valueOf(rankListEntity.getRank()));
            rankingListViewHolder.name.setText(rankListEntity.getName());
            String url = rankListEntity.getImg();
            if (TextUtils.isEmpty(url) || url.equals(""))
                rankingListViewHolder.avatar.setImageResource(R.drawable.defavatar);
            else
                Glide.with(mContext).load(url).centerCrop().into(rankingListViewHolder.avatar);

        }
    }

    @Override
    public int getItemCount() {
        return mListEntities != null ? mListEntities.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1 to 3 share one type, and every other position returns its own index as a
        // distinct type, so each of those positions has its own holder pool. Example: position 0
        // gives type 0, and position 7 gives type 7.
        return position == 1 || position == 2 || position == 3 ? RANKING_LIST_FIRST_THREE_ITEM : position;
    }

    /**
     * Plain row holder. first_name holds the bare rank number, and sub_first_name holds the
     * spelled-out rank label.
     */
    private class RankingListViewHolder extends RecyclerView.ViewHolder {
        TextView achieve;
        TextView name;
        TextView first_name;
        TextView sub_first_name;
        RoundedImageView avatar;

        public RankingListViewHolder(View itemView) {
            super(itemView);
            achieve = itemView.findViewById(R.id.achieve);
            name = itemView.findViewById(R.id.name);
            first_name = itemView.findViewById(R.id.first_name);
            sub_first_name = itemView.findViewById(R.id.sub_first_name);
            avatar = itemView.findViewById(R.id.avatar);
        }
    }

    private class RankingThreeViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView achieve;
        TextView name;
        RoundedImageView avatar;

        public RankingThreeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            achieve = itemView.findViewById(R.id.achieve);
            name = itemView.findViewById(R.id.name);
            avatar = itemView.findViewById(R.id.avatar);
        }
    }
}
