/*
 * Lists the saved pre-sale orders for the id passed in the intent and lets the user pick one,
 * delete one or clear them all. Each row from DB_Get.getPresaleList holds JSON text under
 * "orderinfo", "guideinfo" and "productinfo", which OrderAdapter parses with Jackson each time a
 * row is bound. Tapping a row deletes that saved record and returns the member and the parsed
 * product and guide lists to the caller through setResult. The activity and the adapter share one
 * list object, so a clear or remove on either side shows after notifyDataSetChanged.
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

public class SavedOrderList extends AppCompatActivity {

    /**
     * Rows of the PresaleList table for this id. The same list instance is handed to OrderAdapter.
     */
    private List<Map<String,String>> data;
    private OrderAdapter adapter;

    private TextView text_title;
    private ImageView image_goback,image_clear;

    private RecyclerView list;

    /**
     * Key used both to load the rows and in every PresaleList delete in this class.
     */
    private String id;

    @Override protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_savedorderlist);
        SysApplication.getInstance().addActivity(this);

        text_title  = (TextView) findViewById(R.id.text_title);
        image_goback= (ImageView) findViewById(R.id.action_goBack);
        image_clear = (ImageView) findViewById(R.id.action_pos1);

        list  = (RecyclerView) findViewById(R.id.list);

        id = getIntent().getStringExtra("id");
        data = DB_Get.getPresaleList(id);

        // The no-data hint is set only here, once, from the rows loaded at start; later deletes
        // don't change its visibility.
        if (data.size() == 0) {
            findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
        }

        toolbarInit();
        listInit();
    }

    private void toolbarInit() {

        text_title.setText("选择订单");

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_clear.setVisibility(View.VISIBLE);
        image_clear.setImageResource(R.drawable.delete);
        image_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing loaded the delete button does nothing and no dialog appears.
                if (data != null && data.size() != 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SavedOrderList.this);
                    alert.setMessage("您确定要清空所有订单吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes every PresaleList row for this id, then empties the shared
                            // list so the adapter shows no rows.
                            DB_Clear.deleteRecord("PresaleList","id = ?", new String[]{id});
                            data.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Showing a dialog on an activity that is finishing can fail because its
                    // window is going away.
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * The adapter is only built when rows were loaded; otherwise the adapter field stays null.
     */
    private void listInit() {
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

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Caches the row views of account_savedorderlist_item; content is the area that takes clicks
     * and long clicks.
     */
    private class OrderGroupViewHolder extends RecyclerView.ViewHolder {

        private TextView time,name,amount,pay;
        private RelativeLayout content;

        public OrderGroupViewHolder(View itemView) {
            super(itemView);

            time    = (TextView) itemView.findViewById(R.id.text_time);
            name    = (TextView) itemView.findViewById(R.id.text_name);
            amount  = (TextView) itemView.findViewById(R.id.text_amount);
            pay     = (TextView) itemView.findViewById(R.id.text_pay);
            content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderGroupViewHolder> {

        private List<Map<String,String>> data;

        private OrderAdapter(List<Map<String,String>> data) {
            this.data = data;
        }

        /**
         * attachToRoot is false because RecyclerView adds the row itself, while parent still
         * supplies the layout params.
         */
        @Override public OrderGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.account_savedorderlist_item, parent, false);
            return new OrderGroupViewHolder(view);
        }

        /**
         * Reads the JSON strings from the row map, parses them, fills the holder and wires click
         * and long-click handlers that capture this row's values.
         */
        @Override public void onBindViewHolder(OrderGroupViewHolder holder, final int position) {

            final Map<String,String> temp = data.get(position);

            ObjectMapper mapper = new ObjectMapper();

            Map<String,Object> orderinfo = null;
            List<Map<String,String>> guideinfo = null;
            List<Map<String,Object>> productinfo = null;

            String orderjson = temp.get("orderinfo");
            String guidejson = temp.get("guideinfo");
            String productjson = temp.get("productinfo");

            try {
                // Jackson yields Integer for whole JSON numbers and Double for decimals, so
                // orderamount must be stored as an integer and ordercash and orderpoint with a
                // decimal point (12.0, not 12) for the casts below.
                orderinfo   = mapper.readValue(orderjson, Map.class);
                guideinfo   = mapper.readValue(guidejson, List.class);
                productinfo = mapper.readValue(productjson, List.class);
            } catch (IOException e) {
                e.printStackTrace();
            }

            final String time   = (String) orderinfo.get("time");
            final String name   = (String) orderinfo.get("customername");
            final String customerimg = (String) orderinfo.get("customerimg");
            final String vipid  = (String) orderinfo.get("vipid");
            final int amount    = (Integer)orderinfo.get("orderamount");
            final double ordercash = (Double)orderinfo.get("ordercash");
            final double orderpoint= (Double)orderinfo.get("orderpoint");

            holder.time.setText(time);
            holder.name.setText("会员：" + name);
            holder.amount.setText("件数：" + amount);

            // With ordercash 12.5 and orderpoint 100.0 the third branch shows "应付：¥ 12.5 + 100.0
            // 积分". When both are zero the first branch shows "应付：¥ 0.0".
            if (orderpoint == 0) {
                holder.pay.setText("应付：¥ " + ordercash);
            } else if (ordercash == 0 && orderpoint !=0) {
                holder.pay.setText("应付：" + orderpoint + " 积分");
            } else if (ordercash != 0 && orderpoint != 0) {
                holder.pay.setText("应付：¥ " + ordercash + " + " + orderpoint + " 积分");
            }

            // The parsed lists are assigned inside the try block, so final copies are needed for
            // the anonymous listener to capture them.
            final List<Map<String,Object>> finalProductinfo = productinfo;
            final List<Map<String,String>> finalGuideinfo = guideinfo;

            // The product and guide lists can be passed as Serializable extras because Jackson
            // builds them as ArrayList and LinkedHashMap.
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("name",name);
                    intent.putExtra("avatar",customerimg);
                    intent.putExtra("vipid",vipid);
                    intent.putExtra("productinfo",(Serializable)finalProductinfo);
                    intent.putExtra("guideinfo",(Serializable)finalGuideinfo);
                    // A record is matched by id and time, so the chosen order leaves the saved
                    // list as it is returned; two saved orders with the same time for this id
                    // would both go.
                    DB_Clear.deleteRecord("PresaleList", "id = ? AND time = ?",new String[]{id,time});
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });

            // Returning true consumes the long press, so the click handler doesn't also run.
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SavedOrderList.this);
                    alert.setMessage("您确定要删除这个订单吗？");
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the same id-and-time match as the tap handler.
                            DB_Clear.deleteRecord("PresaleList",
                                    "id = ? AND time = ?",new String[]{id,time});
                            // keep the shown list in step with the database
                            data.remove(temp);
                            notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }
                    return true;
                }
            });
        }

        /**
         * Reads the shared list, so the count follows clear and remove.
         */
        @Override public int getItemCount() {
            return data.size();
        }
    }
}
