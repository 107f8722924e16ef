/*
 * Lists the sale orders saved in the local table SaleOrderSavedList, which
 * DB_Get.getSaleOrderSavedList returns. Each row holds three JSON strings, and Jackson parses them
 * into order fields, guide info and product info when the row is bound. Tapping a row deletes that
 * stored row, matched by its time value, and returns the parsed order to the calling activity as
 * result extras. A long press deletes one order and the toolbar delete icon empties the whole
 * table, each after a confirmation dialog. The activity and its adapter share one list object, so
 * removing or clearing entries and calling notifyDataSetChanged keeps the screen in step with
 * storage.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SaleOrderSaved extends AppCompatActivity {
    private ImageView image_goback, image_clear;
    private TextView text_title;
    private RecyclerView list;

    /**
     * Rows from the saved-order table, each map holding JSON text under "orderinfo", "guideinfo"
     * and "productinfo". The same list object is handed to OrderAdapter, so changes made here show
     * up in getItemCount.
     */
    private List<Map<String, String>> data;
    private OrderAdapter adapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate, so SysApplication stops tracking this
        // activity once it is destroyed.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleordersaved);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        // The toolbar's generic action_pos1 slot is reused as the clear-all button and gets the
        // delete icon in toolbarInit.
        image_clear = (ImageView) findViewById(R.id.action_pos1);
        list = (RecyclerView) findViewById(R.id.list);

        data = DB_Get.getSaleOrderSavedList();
        // With zero saved orders the no-data hint is shown, but listInit still attaches an adapter
        // over the empty list.
        if (data.size() == 0)
            findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);

        toolbarInit();
        listInit();
    }

    /**
     * 初始化头部
     */
    private void toolbarInit() {
        text_title.setText("选择订单");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        image_clear.setVisibility(View.VISIBLE);
        image_clear.setImageResource(R.drawable.delete);
        image_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog only appears when there is something to clear, so a tap
                // on an empty list does nothing.
                if (data != null && data.size() != 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrderSaved.this);
                    alert.setMessage("您确定要清空所有订单吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The stored table is emptied first and then the shared in-memory
                            // list, so the rows disappear now and stay gone the next time the
                            // screen opens.
                            DB_Clear.clearTable("SaleOrderSavedList");
                            data.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // Skips showing the dialog if the activity is already finishing, because it no
                    // longer has a window for the dialog.
                    if (!isFinishing())
                        alert.show();
                }
            }
        });
    }

    /**
     * 初始化列表
     */
    private void listInit(){
        // The adapter and layout are only attached when the query produced a list; otherwise the
        // RecyclerView stays without an adapter.
        if (data != null) {
            adapter = new OrderAdapter(data);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                    .colorResId(R.color.dividercolor)
                    .sizeResId(R.dimen.dividersize)
                    .build());
            list.setAdapter(adapter);
        }
    }

    private class OrderGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView time;
        private TextView name;
        private TextView amount;
        private TextView pay;
        private RelativeLayout content;
        private ImageView tag;

        public OrderGroupViewHolder(View itemView) {
            super(itemView);

            time = (TextView)itemView.findViewById(R.id.text_time);
            name = (TextView)itemView.findViewById(R.id.text_name);
            amount = (TextView)itemView.findViewById(R.id.text_amount);
            pay = (TextView)itemView.findViewById(R.id.text_pay);
            content = (RelativeLayout)itemView.findViewById(R.id.layout_content);
            tag = (ImageView) itemView.findViewById(R.id.tag);

            // RecyclerView never reuses these holders for other positions, so each bound row keeps
            // its own views and the click listeners set in onBindViewHolder.
            setIsRecyclable(false);
        }
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderGroupViewHolder> {

        /**
         * Same reference as the activity's data field, which lets the clear-all handler and the
         * long-press delete both change what this adapter reports.
         */
        private List<Map<String, String>> data;

        private OrderAdapter(List<Map<String, String>> data){
            this.data = data;
        }


        @Override
        public OrderGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_savedorderlist_item, parent, false);
            return new OrderGroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OrderGroupViewHolder holder, int position) {
            // Kept final so the long-press handler can remove exactly this map from the list.
            final Map<String, String> temp = data.get(position);

            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> orderinfo = null;
            List<Map<String, String>> guideinfo = null;
            List<Map<String, Object>> productinfo = null;

            String orderjson = temp.get("orderinfo");
            String guidejson = temp.get("guideinfo");
            String productjson = temp.get("productinfo");

            try {
                // Jackson turns JSON whole numbers into Integer and decimals into Double, which is
                // what the casts below expect. For example, "orderamount": 3 becomes Integer 3 and
                // "ordercash": 12.5 becomes Double 12.5.
                orderinfo = mapper.readValue(orderjson, Map.class);
                guideinfo = mapper.readValue(guidejson, List.class);
                productinfo = mapper.readValue(productjson, List.class);
            } catch (IOException e) {
                e.printStackTrace();
            }

            final String time = (String)orderinfo.get("time");
            final String name = (String)orderinfo.get("customername");
            final String customerimg = (String)orderinfo.get("customerimg");
            final String vipid = (String)orderinfo.get("vipid");
            final int amount = (Integer) orderinfo.get("orderamount");
            final double ordercash = (Double) orderinfo.get("ordercash");
            final int tag = (Integer)orderinfo.get("tag");
            final Double discount = (Double)orderinfo.get("discount");

            holder.time.setText(time);
            // An empty customer name shows the "not selected" label after the member prefix
            // instead of a blank name.
            if (name.equals(""))
                holder.name.setText("会员：" + "未选择");
            else
                holder.name.setText("会员：" + name);

            holder.amount.setText("件数：" + amount);

            // The double is appended as it is, so an ordercash of 12.5 shows as "¥ 12.5".
            holder.pay.setText("应付：¥ " + ordercash);

            // A tag of -1 hides the icon. Values 0 to 6 pick the matching drawable. Any other
            // value keeps the layout's image but still makes the icon visible.
            if (tag == -1)
                holder.tag.setVisibility(View.GONE);
            else {
                switch (tag) {
                    case 0:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_0));
                        break;
                    case 1:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_1));
                        break;
                    case 2:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_2));
                        break;
                    case 3:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_3));
                        break;
                    case 4:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_4));
                        break;
                    case 5:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_5));
                        break;
                    case 6:
                        holder.tag.setImageDrawable(getResources().getDrawable(R.drawable.tag_6));
                        break;
                }
                holder.tag.setVisibility(View.VISIBLE);
            }

            // Copied into final locals so the anonymous click listener can capture the parsed
            // lists.
            final List<Map<String, Object>> finalProductinfo = productinfo;
            final List<Map<String, String>> finalGuideinfo = guideinfo;
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result carries the order fields under new keys: ordercash goes out as
                    // "price" and the order count as "amount", while the product and guide lists
                    // must be cast to Serializable.
                    Intent intent = new Intent();
                    intent.putExtra("name", name);
                    intent.putExtra("avatar", customerimg);
                    intent.putExtra("vipid", vipid);
                    intent.putExtra("tag", tag);
                    intent.putExtra("amount", amount);
                    intent.putExtra("price", ordercash);
                    intent.putExtra("discount", discount);

                    intent.putExtra("productinfo", (Serializable)finalProductinfo);
                    intent.putExtra("guideinfo", (Serializable)finalGuideinfo);

                    // The stored row is removed by its time value before the order is returned, so
                    // a restored order leaves the saved list. Any other row with the same time
                    // would be deleted too.
                    DB_Clear.deleteRecord("SaleOrderSavedList", "time = ?", new String[]{time});

                    // Hands the order back to the activity that started this one for a result,
                    // then closes this screen.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrderSaved.this);
                    alert.setMessage("您确定要删除这个订单吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletes from storage, removes the same map from the shared list,
                            // then refreshes every row so positions stay consistent.
                            DB_Clear.deleteRecord("SaleOrderSavedList", "time = ?", new String[]{time});
                            data.remove(temp);
                            notifyDataSetChanged();
                        }
                    });
                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    if (!isFinishing())
                        alert.show();
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire and return the order.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so clearing or removing entries is reflected
            // after notifyDataSetChanged.
            return data.size();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //每次开始交互的时候，都执行此方法
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Only delegates to the superclass, so touch handling is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
