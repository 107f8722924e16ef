/*
 * Fills the grid of menu tiles that forms the first row of the customer list. Each tile takes the
 * menu entry at its own position and switches on that entry's para code twice: once to choose its
 * label and icon, and again in a click listener to open the matching screen. Most codes go through
 * goCustomerTypeActivity with a short mode string. That method chooses the destination from
 * U.isDeptManager() and the mode, while the appointment and grouping codes open their own screens.
 * The menu arrives through setMenuData from CustomerListAdapter; until then the grid has no tiles.
 */
package com.lanvavex.shoppingguide.Customer.main.customer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.menu.CusMenu;
import com.lanvavex.shoppingguide.Customer.CustomerGroup;
import com.lanvavex.shoppingguide.Customer.CustomerTypeList;
import com.lanvavex.shoppingguide.Customer.List_Common;
import com.lanvavex.shoppingguide.Customer.List_Common_Dept;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.Appointment;
import com.lanvavex.shoppingguide.Utils.U;

import java.util.List;

public class CustomerHeadAdapter extends RecyclerView.Adapter<CustomerHeadAdapter.HeaderItemViewHolder> {
    private Context mContext;
    /**
     * Null until setMenuData is called; getItemCount treats null as an empty grid.
     */
    private CusMenu mCusMenu;

    public void setMenuData(CusMenu menuData) {
        mCusMenu = menuData;
    }

    public CustomerHeadAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public HeaderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_usermenu_item, parent, false);
        HeaderItemViewHolder holder = new HeaderItemViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(HeaderItemViewHolder holder, int position) {
        // A para code that matches no case leaves the title empty and the icon id at 0, but the
        // tile is still shown with its number.
        String titleRes = "";
        int iconRes = 0;
        List<CusMenu.VipManageMenuMsgEntity> vipManageMenu_msg = mCusMenu.getVipManageMenu_msg();
        CusMenu.VipManageMenuMsgEntity msgEntity = vipManageMenu_msg.get(position);
        final String para = msgEntity.getPara();
        switch (para) {
            case "VipAdd":
                titleRes = "新增";
                iconRes = R.drawable.cus_add_icon;
                break;
            case "VipWarning":
                titleRes = "流失预警";
                iconRes = R.drawable.cus_warn_icon;
                break;
            // Codes are matched exactly and case-sensitively, so this spelling must stay identical
            // to the one in the menu data and in the click switch below.
            case "VipVisIted":
                titleRes = "待回访";
                iconRes = R.drawable.cus_visted_icon;
                break;
            case "VipBirthday":
                titleRes = "生日";
                iconRes = R.drawable.cus_birthday_icon;
                break;
            case "SalesVip":
                titleRes = "消费";
                iconRes = R.drawable.cus_sales_icon;
                break;
            case "VipBespeak":
                titleRes = "预约";
                iconRes = R.drawable.cus_bespeak_icon;
                break;
            case "VipToShop":
                titleRes = "到店";
                iconRes = R.drawable.cus_toshop_icon;
                break;
            case "VipGrouping":
                titleRes = "会员分组";
                iconRes = R.drawable.cus_group_icon;
                break;
            case "VipDept":
                titleRes = "店铺会员";
                iconRes = R.drawable.cus_dept_icon;
                break;
            // As the last case it needs no break.
            case "ExclusiveVip":
                titleRes = "年度会员";
                iconRes = R.drawable.custom_ndhy;
        }
        holder.title.setText(titleRes);
        holder.icon.setImageResource(iconRes);
        holder.num.setText(msgEntity.getNum());
        // A new listener is attached on every bind; para is final so the anonymous class can
        // capture the code of this tile.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (para) {
                    case "VipAdd":
                        goCustomerTypeActivity("ADD");
                        break;
                    case "VipWarning":
                        goCustomerTypeActivity("MNS");
                        break;
                    case "VipVisIted":
                        goCustomerTypeActivity("PRE");
                        break;
                    case "VipBirthday":
                        goCustomerTypeActivity("BIR");
                        break;
                    case "SalesVip":
                        goCustomerTypeActivity("CSM");
                        break;
                    case "VipBespeak":
                        goAppointmentActivity();
                        break;
                    case "VipToShop":
                        goCustomerTypeActivity("ARR");
                        break;
                    case "VipGrouping":
                        goCustomerGroupActivity();
                        break;
                    case "VipDept":
                        goCustomerTypeActivity("DPT");
                        break;
                    case "ExclusiveVip":
                        goCustomerTypeActivity("NDHY");
                        break;
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts the entries left in the menu list, so the entries CustomerFragment removed for
        // non-managers produce no tile.
        return mCusMenu != null ? mCusMenu.getVipManageMenu_msg().size() : 0;
    }

    /**
     * Holds the icon, title, count and clickable root of one tile from the main_usermenu_item
     * layout.
     */
    class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView num;
        LinearLayout root;

        public HeaderItemViewHolder(View itemView) {
            super(itemView);
            //设置item不可回收
            setIsRecyclable(false);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            num = (TextView) itemView.findViewById(R.id.num);
            root = (LinearLayout) itemView.findViewById(R.id.root);
        }
    }

    /**
     * 预约
     */
    private void goAppointmentActivity() {
        Intent intent = new Intent(mContext, Appointment.class);
        mContext.startActivity(intent);

    }


    /**
     * 会员分组
     */
    private void goCustomerGroupActivity() {
        Intent intent = new Intent(mContext, CustomerGroup.class);
        mContext.startActivity(intent);
    }


    /**
     * 产生跳转
     */
    private void goCustomerTypeActivity(String mode) {
        // The role is checked at click time here, while CustomerFragment reads it once when it is
        // created.
        if (U.isDeptManager()) {
            //部门经理
            Intent intent = new Intent(mContext, List_Common_Dept.class);
            // The destination screen reads the mode from the "MODE" extra.
            intent.putExtra("MODE", mode);
            mContext.startActivity(intent);

        } else {
            //非部门经理
            switch (mode) {
                case "BIR":
                case "MNS":
                case "PRE":
                case "ARR":
                case "NDHY":
                    Intent intent2 = new Intent(mContext, CustomerTypeList.class);
                    intent2.putExtra("MODE", mode);
                    mContext.startActivity(intent2);
                    break;
                default:
                    Intent intent = new Intent(mContext, List_Common.class);
                    intent.putExtra("MODE", mode);
                    mContext.startActivity(intent);
                    break;
            }
        }
    }
}
