/*
 * Drives the customer screen's single list. Position 0 holds a nested grid backed by
 * CustomerHeadAdapter, and each later position shows one customer map at index position minus 1.
 * setCusMenu forwards the menu to the header grid, setCustomerItems stores the row data, and the
 * caller then calls notifyDataSetChanged. Rows read fixed map keys and show a group title only
 * where the group changes from the previous row. They also style a state badge by its code and
 * open CustomerDynamic with the row's vipcode when tapped. The item count depends on both setters:
 * zero without a menu, and one, the header alone, without customers.
 */
package com.lanvavex.shoppingguide.Customer.main.customer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.menu.CusMenu;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.GridspaceItemDecoration;

import java.util.List;
import java.util.Map;

public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.CustomerListViewHolder> {
    private Context mContext;
    /**
     * One map per customer row, keyed by names such as customerName, customerGroup, state and
     * vipcode. The list is stored as given and read on every bind.
     */
    private List<Map<String, Object>> mCustomerItems;

    /**
     * Created once with this adapter and reused by every header bind, so menu updates only need
     * setMenuData plus a redraw.
     */
    private CustomerHeadAdapter mHeadAdapter;
    /**
     * Kept across binds so the spacing decoration is added to the header grid only once; adding it
     * on each bind would stack the spacing.
     */
    private GridspaceItemDecoration mDecoration;
    private CusMenu mCusMenu;
    public void setCustomerItems(List<Map<String, Object>> customerItems) {
        mCustomerItems = customerItems;
    }

    public void setCusMenu(CusMenu cusMenu) {
        mCusMenu = cusMenu;
        mHeadAdapter.setMenuData(mCusMenu);
    }

    public CustomerListAdapter(Context context) {
        mContext = context;
        mHeadAdapter = new CustomerHeadAdapter(mContext);
    }

    @Override
    public CustomerListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is the header layout holding the nested grid, and any other type is a customer
        // row. Both use the same holder class, and only the fields that exist in the inflated
        // layout are used.
        if ( viewType == 0 ) {
            return new CustomerListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_ad_list_header, parent, false));
        }else {
            return new CustomerListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_userlist_list_ori, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(CustomerListViewHolder holder, int position) {
        if ( position == 0 ) {
            // The header grid always uses four columns, matching the column count given to the
            // spacing decoration.
            holder.item.setLayoutManager(new GridLayoutManager(mContext, 4));
            // The header adapter is attached on the first bind only; later binds just redraw it so
            // the grid picks up a new menu.
            if ( holder.item.getAdapter() == null ) {
                holder.item.setAdapter(mHeadAdapter);
            }else {
                holder.item.getAdapter().notifyDataSetChanged();
            }
            if ( mDecoration == null ) {
                mDecoration = new GridspaceItemDecoration(4, D.dp2px(mContext, 1.0F), false);
                holder.item.addItemDecoration(mDecoration);
            }
        }else {
            // Subtracting 1 skips the header. For example, position 1 shows the map at index 0.
            final Map<String, Object> positonData = mCustomerItems.get(position - 1);
            // The key is read with toString, so every row map must carry customerAvatar. The
            // exact, case-sensitive value "default.PNG" selects the built-in drawable, and any
            // other value goes to U.displayAvatar.
            final String text_avatar = positonData.get("customerAvatar").toString();
            if (TextUtils.equals(text_avatar, "default.PNG")) {
                holder.image_avatar.setBackgroundResource(R.drawable.defavatar);
            }else {
                U.displayAvatar(holder.image_avatar, text_avatar);
            }

            final String text_name = positonData.get("customerName").toString();
            holder.text_name.setText(text_name);
            Object label = positonData.get("label");
            // The type badge is hidden when the label key is missing or its text is empty.
            if(label!=null&&!TextUtils.isEmpty(label.toString())){
                holder.text_customerType.setText(label.toString());
                holder.text_customerType.setVisibility(View.VISIBLE);

            }else{
                holder.text_customerType.setVisibility(View.GONE);
            }
            String text_level = positonData.get("customerLevel").toString();
            holder.text_customerLevel.setText(text_level);//会员级别

            String customerGroup = positonData.get("customerGroup").toString();

            //会员分组显示
            holder.text_customerGroupName.setText(customerGroup);
            // The group title appears on the first customer row and wherever the group differs
            // from the row above. With groups A, A, B at positions 1 to 3, the title shows at 1,
            // hides at 2 and shows again at 3, so customers must arrive grouped together.
            if ( position == 1 ) {
                holder.text_customerGroupName.setVisibility(View.VISIBLE);
            }else {
                String customerGroup1 = mCustomerItems.get(position - 2).get("customerGroup").toString();
                if (customerGroup.equals(customerGroup1)) {
                    holder.text_customerGroupName.setVisibility(View.GONE);
                }else {
                    holder.text_customerGroupName.setVisibility(View.VISIBLE);
                }
            }
            // Only the exact star group name is drawn in red; every other group name is grey.
            if (customerGroup.equals("★ 星标会员")) {
                holder.text_customerGroupName.setTextColor(mContext.getResources().getColor(R.color.red_500));
            }else {
                holder.text_customerGroupName.setTextColor(mContext.getResources().getColor(R.color.grey_600));
            }

            String text_message = positonData.get("message").toString();
            holder.text_message.setText(text_message);

            // Every row hides this image during bind.
            holder.invalid.setVisibility(View.GONE);

            String state = positonData.get("state").toString();
            // Three known state codes get a fixed label and styling. Any other value is shown as
            // it is, in green with the online border.
            switch (state) {
                case "NOTBINDED":
                    holder.text_lefttime.setText("未绑定");
                    holder.text_lefttime.setTextColor(mContext.getResources().getColor(R.color.grey_600));
                    holder.text_lefttime.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.left_time_border_offline));
                    break;
                case "CANSENDONCE":
                    holder.text_lefttime.setText("可发1条");
                    holder.text_lefttime.setTextColor(mContext.getResources().getColor(R.color.light_blue_600));
                    holder.text_lefttime.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.left_time_border_once));
                    break;
                case "CANSENDZERO":
                    holder.text_lefttime.setText("不可发送");
                    holder.text_lefttime.setTextColor(mContext.getResources().getColor(R.color.grey_600));
                    holder.text_lefttime.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.left_time_border_offline));
                    break;
                default:
                    holder.text_lefttime.setText(state);
                    holder.text_lefttime.setTextColor(mContext.getResources().getColor(R.color.green_600));
                    holder.text_lefttime.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.left_time_border_online));
                    break;
            }

            // Tapping a row opens CustomerDynamic with this row's vipcode, read only at click
            // time.
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(mContext, CustomerDynamic.class);
                    i.putExtra("VIPCODE", positonData.get("vipcode").toString());
                    mContext.startActivity(i);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; everything after it is a customer row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // With no menu the list is empty. With a menu but no customer list it holds only the
        // header. A single customer whose group is "@" also leaves only the header. Otherwise the
        // count is customers plus one, so 5 customers give 6 items.
        return mCusMenu != null ? mCustomerItems != null ? mCustomerItems.size() == 1 && mCustomerItems.get(0).get("customerGroup").equals("@") ? 1 : mCustomerItems.size() + 1 : 1 : 0;
    }

    /**
     * One holder class serves both layouts; fields absent from the inflated layout are simply left
     * unused for that view type.
     */
    class CustomerListViewHolder extends RecyclerView.ViewHolder {
         RelativeLayout layout_content;
        TextView text_customerGroupName;
         ImageView image_avatar;
         TextView text_lefttime;
         TextView text_name;
         TextView text_customerType;
        TextView text_customerLevel;
        TextView text_message;
        ImageView invalid;
        RecyclerView item;

        public CustomerListViewHolder(View itemView) {
            super(itemView);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            text_customerGroupName = (TextView) itemView.findViewById(R.id.text_customerGroupName);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            text_lefttime = (TextView) itemView.findViewById(R.id.text_lefttime);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_customerType = (TextView) itemView.findViewById(R.id.text_customerType);
            text_customerLevel = (TextView) itemView.findViewById(R.id.text_customerLevel);
            text_message = (TextView) itemView.findViewById(R.id.text_message);
            invalid = (ImageView) itemView.findViewById(R.id.invalid);
            item = (RecyclerView) itemView.findViewById(R.id.item);
        }
    }
}
