/*
 * Feeds a RecyclerViewExpandableItemManager with groups of fans taken from FowRetdataEntity. Each
 * entry of the list given to setData becomes a group, and its header shows the title and head
 * count. The entries of that group's getTotalRank() become its child rows. The manager asks this
 * adapter for counts, ids and holders, then calls the bind methods for the rows on screen. Tapping
 * a child row starts CustomerDynamic for that fan. setData is the only way data comes in, and each
 * call redraws everything.
 */
package com.lanvavex.shoppingguide.Customer.main.follower;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.follower.FowRetdataEntity;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.U;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.List;

/**
 * 粉丝列表：每组是一类粉丝（标题和人数），组内是粉丝（头像、名字、动态），点粉丝进入会员动态。
 * 行布局与会员分类列表（CustomerTypeList）共用。
 */
public class ListViewAdapter extends AbstractExpandableItemAdapter<ListViewAdapter.GroupViewHolder, ListViewAdapter.ChildViewHolder> {
    /**
     * Used both to inflate every row and to start CustomerDynamic when a child row is tapped.
     */
    private Context mContext;
    /**
     * Null until setData is called; getGroupCount then reports 0, so no group and no child is
     * asked for.
     */
    private List<FowRetdataEntity> data;

    public ListViewAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<FowRetdataEntity> data) {
        // Stores the caller's list itself, so later changes to that list show only after another
        // setData or notify call.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        List<FowRetdataEntity.FowTotalRankEntity> fans = data.get(groupPosition).getTotalRank();
        // A group whose getTotalRank() is null counts as empty: its header still shows, but it
        // expands to nothing.
        return fans == null ? 0 : fans.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The ids are the positions themselves, and child ids start again at 0 in each group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(mContext).inflate(R.layout.customer_typelist_item_group, parent, false));
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new ChildViewHolder(LayoutInflater.from(mContext).inflate(R.layout.customer_typelist_item_child, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        FowRetdataEntity group = data.get(groupPosition);
        holder.itemView.setClickable(true);
        // The header joins the title and getNum() in full-width brackets; title T with num 12
        // gives T（12人）.
        holder.type.setText(group.getTitle() + "（" + group.getNum() + "人）");
        int state = holder.getExpandStateFlags();
        // The arrow image is swapped only when the manager marks the expand state as updated;
        // otherwise the holder keeps the image it already shows. An expanded group gets
        // status_collapsed and a collapsed one gets status_expanded.
        if ((state & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED) != 0) {
            holder.state.setImageResource((state & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0
                    ? R.drawable.status_collapsed : R.drawable.status_expanded);
        }
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final FowRetdataEntity.FowTotalRankEntity fan = data.get(groupPosition).getTotalRank().get(childPosition);
        U.displayAvatar(holder.image, fan.getImg());
        holder.name.setText(fan.getName());
        holder.remind.setText(fan.getActivityEvent());
        // This list has no level, time or member type to show, so those fields of the shared row
        // are blanked or hidden on every bind.
        holder.level.setText("");
        holder.time.setText("");
        holder.text_customerType.setVisibility(View.GONE);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fan is final so the listener can read it; the member's code goes to
                // CustomerDynamic under the key VIPCODE.
                Intent intent = new Intent(mContext, CustomerDynamic.class);
                intent.putExtra("VIPCODE", fan.getVipcode());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Every header tap may expand or collapse the group, wherever on the header it lands.
        return true;
    }

    static class GroupViewHolder extends AbstractExpandableItemViewHolder {
        private TextView type;
        private ImageView state;

        GroupViewHolder(View itemView) {
            super(itemView);
            type = (TextView) itemView.findViewById(R.id.type);
            state = (ImageView) itemView.findViewById(R.id.state);
        }
    }

    static class ChildViewHolder extends AbstractExpandableItemViewHolder {
        private ImageView image;
        private TextView name, text_customerType, level, remind, time;
        private RelativeLayout root;

        ChildViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            text_customerType = (TextView) itemView.findViewById(R.id.text_customerType);
            level = (TextView) itemView.findViewById(R.id.level);
            remind = (TextView) itemView.findViewById(R.id.remind);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
