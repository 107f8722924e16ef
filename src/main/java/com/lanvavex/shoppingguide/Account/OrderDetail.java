/*
 * Shows the lines of one order as a scrolling list, read from a JSON array passed in the "DATA"
 * intent extra. onCreate registers the screen with SysApplication, sets up the toolbar in
 * initLayout, then parses the array and attaches the adapter in initData. OrderDetailAdapter reads
 * the activity's data field for both the row count and each row's values. OrderDetailViewHolder
 * finds the row views and hides the delete button. The activity is removed from SysApplication
 * again in onDestroy.
 */
package com.lanvavex.shoppingguide.Account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class OrderDetail extends AppCompatActivity {
    private JsonArray data;
    private RecyclerView list;
    private TextView text_title;
    private ImageView image_goback;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity in onCreate, so SysApplication's registry does not keep a
        // finished screen.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_orderdetail);
        // Registered before the views and data are set up, matching the removal in onDestroy.
        SysApplication.getInstance().addActivity(this);
        initLayout();
        // Must run after initLayout, because it uses the list field that initLayout finds.
        initData();
    }

    /**
     * 初始化视图
     */
    private void initLayout(){
        text_title = findViewById(R.id.text_title);
        image_goback = findViewById(R.id.action_goBack);
        list = findViewById(R.id.list);
        text_title.setText("订单明细");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDetail.this.finish();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData(){
        JsonParser parser = new JsonParser();
        // The extra must hold a JSON array, since the parse result is cast straight to JsonArray.
        // The adapter later reads this field for every row count and bind.
        data = (JsonArray) parser.parse(getIntent().getStringExtra("DATA"));
        list.setLayoutManager(new LinearLayoutManager(this));
        //分割线(H)
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        // The adapter is set last, after data is assigned, because getItemCount reads data.size()
        // as soon as the list lays out.
        list.setAdapter(new OrderDetailAdapter());
    }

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
     * Binds one data element per row into the presale item layout, which this screen reuses for
     * its rows.
     */
    private class OrderDetailAdapter extends RecyclerView.Adapter<OrderDetailViewHolder>{

        @Override
        public OrderDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(OrderDetail.this.getApplicationContext()).inflate(R.layout.account_presalecreator_item, parent, false);
            return new OrderDetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OrderDetailViewHolder holder, int position) {
            JsonObject object = data.get(position).getAsJsonObject();
            double cashprice = object.get("Price").getAsDouble();       //购买现金
            double pointprice = object.get("Point").getAsDouble();      //购买积分
            double precashprice = object.get("RreMoney").getAsDouble(); //预定现金
            double prepointprice = object.get("RrePoint").getAsDouble();//预定积分

            holder.name.setText(object.get("WareName").getAsString().replace(" ",""));
            holder.code.setText("款号：" + object.get("Specification").getAsString());
            // Cash only, points only, or both. For example, Price 199.0 with Point 50.0 shows
            // "零售价：¥ 199.0 + 50.0 积分". When both are zero the price text is cleared.
            if (cashprice != 0 && pointprice == 0){
                holder.price.setText("零售价：¥ " + cashprice);
            }else if (cashprice == 0 && pointprice != 0){
                holder.price.setText("零售价：" + pointprice + " 积分");
            }else if (cashprice != 0 && pointprice != 0){
                holder.price.setText("零售价：¥ " + cashprice + " + " + pointprice + " 积分");
            }else {
                holder.price.setText("");
            }
            // Same four-way choice as the retail price, using RreMoney and RrePoint for the
            // reservation price line.
            if (precashprice != 0 && prepointprice == 0){
                holder.preprice.setText("预订价：¥ " + precashprice);
            }else if (precashprice == 0 && prepointprice != 0){
                holder.preprice.setText("预订价：" + prepointprice + " 积分");
            }else if (precashprice != 0 && prepointprice != 0){
                holder.preprice.setText("预订价：¥ " + precashprice + " + " + prepointprice + " 积分");
            }else {
                holder.preprice.setText("");
            }
            holder.colorandsize.setText("颜色/尺码：" + object.get("colorname").getAsString() + "/" +object.get("Size").getAsString());
            holder.amount.setText(object.get("Amount").getAsString() + "件");
            // Spaces are stripped from the image URL. An empty result falls back to the
            // placeholder drawable, which also replaces any image left on a recycled holder.
            String img = object.get("IamUrl").getAsString().replace(" ","");
            if (!img.equals("")){
                U.displayActivityImage(holder.img,img);
            }else {
                holder.img.setImageResource(R.drawable.picloading);
            }
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the activity's array directly, so the count always matches what
            // onBindViewHolder indexes.
            return OrderDetail.this.data.size();
        }
    }
    private class OrderDetailViewHolder extends RecyclerView.ViewHolder{
        private TextView name,code,price,colorandsize,preprice,amount;
        private ImageView delete,img;
        private RelativeLayout layout_content;
        public OrderDetailViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            code = itemView.findViewById(R.id.text_productcode);
            price = itemView.findViewById(R.id.num);
            preprice = itemView.findViewById(R.id.text_preprice);
            colorandsize = itemView.findViewById(R.id.text_colorandsize);
            img = itemView.findViewById(R.id.image);
            delete = itemView.findViewById(R.id.action_delete);
            layout_content = itemView.findViewById(R.id.layout_content);
            amount = itemView.findViewById(R.id.text_amount);
            // INVISIBLE rather than GONE hides the delete button but keeps its space, so the
            // shared layout keeps its positions.
            delete.setVisibility(View.INVISIBLE);
            // getResources comes from the enclosing activity, because the holder is an inner
            // class.
            amount.setTextColor(getResources().getColor(R.color.grey_600));
        }
    }
}
