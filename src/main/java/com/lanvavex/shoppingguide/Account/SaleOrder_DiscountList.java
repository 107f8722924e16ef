/*
 * Shows a list of selectable entries parsed from the JSON array in the DATA intent extra and
 * returns the chosen one to the calling activity. onCreate reads every extra (DATA, PRODUCT, ALL,
 * scalePos, scaleType) before attaching ListAdapter, because the adapter reads the fields data and
 * allowAll while binding rows. Tapping an enabled row calls the private setResult overload. For
 * type 0 entries it recomputes each product map's discount and cashprice, then packs the choice
 * into the result intent and finishes. The toolbar's second button instead returns a fixed
 * clearing result after the user confirms.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaleOrder_DiscountList extends AppCompatActivity {
    private TextView text_title;

    private ImageView image_goback;
    private ImageView image_clear;

    private RecyclerView list;

    private ListAdapter adapter;
    /**
     * Rows of the list; each element must be a JSON object with groupname, poscardid, vdisflag and
     * valmoney, all read in onBindViewHolder.
     */
    private JsonArray data;
    /**
     * Product maps from the caller, used only when a type 0 row is chosen; each map needs Double
     * values under discount and retailprice for the casts in setResult.
     */
    private List<Map<String, Object>> productList;
    /**
     * When false, rows whose valmoney is below 1 are shown disabled; defaults to true if the ALL
     * extra is absent.
     */
    private boolean allowAll;
    /**
     * scalePos and scaleType are only forwarded to D.priceFormat when cashprice is rebuilt; both
     * default to 0.
     */
    private int scalePos;
    private int scaleType;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate so the application-level registry does not
        // keep this destroyed activity.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_saleorder_discountlist);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_clear = (ImageView) findViewById(R.id.action_pos1);
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize).build());


        // The cast assumes the DATA extra holds JSON array text.
        data = (JsonArray) new JsonParser().parse(getIntent().getStringExtra("DATA"));
        productList = (List<Map<String, Object>>) getIntent().getSerializableExtra("PRODUCT");
        allowAll = getIntent().getBooleanExtra("ALL",true);
        scalePos = getIntent().getIntExtra("scalePos",0);
        scaleType = getIntent().getIntExtra("scaleType",0);
        adapter = new ListAdapter();
        list.setAdapter(adapter);
        toolbarInit();
    }

    private void toolbarInit(){
        text_title.setText("选择优惠券");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The second toolbar button returns a clearing result rather than a selection.
        image_clear.setVisibility(View.VISIBLE);
        image_clear.setImageResource(R.drawable.swap);
        image_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_DiscountList.this);
                alert.setCancelable(false);
                alert.setMessage("您确定取消已选择的优惠券吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Type 100 with id NONE, value 0, an empty DATA list and an empty NAME
                        // lets the caller tell a cleared choice apart from types 0 and 1.
                        Intent intent = new Intent();
                        intent.putExtra("id","NONE");
                        intent.putExtra("type",100);
                        intent.putExtra("val",0);
                        intent.putExtra("redis",false);
                        intent.putExtra("DATA", new ArrayList<>());
                        intent.putExtra("NAME","");
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Skips showing the dialog if the activity is already finishing, since its window
                // may be going away.
                if (!isFinishing()){
                    alert.show();
                }
            }
        });
    }

    /**
     * Builds the result for a chosen row. Only type 0 fills DATA. With allowRedis, each product's
     * existing discount is multiplied by val: val 0.9 and discount 0.8 give 0.72, so a retailprice
     * of 100 passes 72 to D.priceFormat. Without allowRedis the discount becomes 0.9 outright.
     * Type 1 returns an empty DATA list.
     */
    private void setResult(String id,int type,double val,boolean allowRedis,String name){
        List<Map<String, Object>> data = new ArrayList<>();
        if(type == 0) {
            for (Map<String, Object> map : productList) {
                double finalDis;
                if(allowRedis){
                    finalDis = val * (double)map.get("discount");
                }else{
                    finalDis = val;
                }
                // The maps are changed in place and the same objects are added to the result list,
                // so productList also holds the new values.
                map.put("discount", finalDis);
                map.put("cashprice", D.priceFormat(scalePos, scaleType, (double) map.get("retailprice") * finalDis));
                data.add(map);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("id",id);
        intent.putExtra("type",type);
        intent.putExtra("val",val);
        intent.putExtra("redis",allowRedis);
        intent.putExtra("DATA",(Serializable) data);
        intent.putExtra("NAME",name);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * These lifecycle and touch overrides only delegate to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Binds one row per element of data; each row's click behaviour depends on its valmoney and on
     * allowAll.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorder_activitylist_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String name = temp.get("groupname").getAsString();
            name = D.decode(name);
            final String id = temp.get("poscardid").getAsString();
            int flag = temp.get("vdisflag").getAsInt();
            final double discount = temp.get("valmoney").getAsDouble();
            int type;
            // A valmoney below 1 is treated as a rate (type 0), and anything from 1 up as type 1.
            // For example, 0.85 gives type 0 and 20 gives type 1.
            if(discount<1){
                type = 0;
            }else{
                type = 1;
            }
            boolean allowRedis;
            // Only a vdisflag of exactly 1 makes the rate multiply each product's own discount in
            // setResult.
            if(flag == 1){
                allowRedis = true;
            }else{
                allowRedis = false;
            }
            holder.name.setText(name);
            final boolean finalAllowRedis = allowRedis;
            final String finalName = name;
            // With allowAll, every row is selectable and drawn in the normal colour.
            if(allowAll){
                holder.name.setTextColor(getResources().getColor(R.color.grey_black_1000));
                final int finalType = type;
                // Each bind sets a new listener on content, replacing the one left by the row
                // previously bound to this recycled holder.
                holder.content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setResult(id, finalType, discount,finalAllowRedis,finalName);
                        }
                    });
                }else {
                // Otherwise type 0 rows are greyed out and only show a short message when tapped,
                // while type 1 rows stay selectable.
                if(type == 0){
                    holder.name.setTextColor(getResources().getColor(R.color.grey_600));
                    holder.content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            T.showShort(getApplicationContext(), "该订单不允许使用此类型的优惠券");
                        }
                    });
                }else{
                    holder.name.setTextColor(getResources().getColor(R.color.grey_black_1000));
                    final int finalType = type;
                    holder.content.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setResult(id,finalType,discount,finalAllowRedis,finalName);
                            }
                        });
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Reports no rows when data is null or serializes to exactly [{}], a single empty
                // object, so such an array is never bound.
                return data == null||data.toString().equals("[{}]") ? 0 : data.size();
            }
        }

    /**
     * Caches the name text and the clickable content layout of each row.
     */
    private class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private LinearLayout content;

        public ListViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            content = (LinearLayout) itemView.findViewById(R.id.content);
        }
    }
}
