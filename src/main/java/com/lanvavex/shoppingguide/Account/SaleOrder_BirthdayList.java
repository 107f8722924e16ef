/*
 * Lets the user apply a member's birthday discount to whole order lines, within limits on item
 * count and on discounted total, and returns the adjusted lines. onCreate reads the limits and the
 * discount from a JSON string, the original lines (PRODUCT0) and an editable copy (PRODUCT1), plus
 * any earlier selection state, then sets up the list. Each row click in ListAdapter ticks or
 * unticks a line. It updates checkAmount, checkPrice and checkedList, and rewrites that line's
 * discount and cashprice in product_new. The result returns checkAmount, checkPrice and
 * checkedList under the same keys read at start.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaleOrder_BirthdayList extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_ok;
    private ImageView image_clear;
    private TextView tip;

    private RecyclerView list;
    private ListAdapter adapter;

    /**
     * scalePos and scaleType are only passed on to D.priceFormat. maxAmount and checkAmount count
     * items, summed over each line's amount, not lines.
     */
    private int maxAmount, scalePos, scaleType, checkAmount;
    private double discount;
    /**
     * The limit on, and running total of, discounted price times amount over the ticked lines.
     */
    private float maxPrice, checkPrice;
    /**
     * product_ori holds each line's original discount and cashprice, which restore a line when it
     * is unticked. product_new is the list that gets edited and returned.
     */
    private List<Map<String, Object>> product_ori;
    private List<Map<String, Object>> product_new;
    /**
     * Positions of ticked lines, stored as decimal strings.
     */
    private ArrayList<String> checkedList;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_saleorder_birthdaylist);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView)findViewById(R.id.text_title);                   //标题
        image_goback = (ImageView)findViewById(R.id.action_goBack);             //返回
        image_ok = (ImageView)findViewById(R.id.action_pos1);                   //完成
        image_clear = (ImageView)findViewById(R.id.action_pos2);                //取消
        tip = (TextView)findViewById(R.id.tip);                                 //说明
        list = (RecyclerView)findViewById(R.id.list);                           //列表

        scalePos = getIntent().getIntExtra("scalePos", 0);                      //小数位
        scaleType = getIntent().getIntExtra("scaleType", 0);                    //进位方式
        // 摄入参数
        maxAmount = ((JsonObject) new JsonParser().parse(getIntent().getStringExtra("DATA"))).get("vbtsalenum").getAsInt();
        // Like the line above, this parses the same "DATA" JSON string again for its own field.
        // vbtsalenum, vbtsalemoney and vbdis must all be present and numeric.
        maxPrice = ((JsonObject) new JsonParser().parse(getIntent().getStringExtra("DATA"))).get("vbtsalemoney").getAsFloat();
        // discount multiplies the retail price. For example, 0.8 on a retail price of 100 gives 80
        // before D.priceFormat is applied. For display it is multiplied by 10, so 0.8 shows as
        // 8.0折.
        discount = ((JsonObject) new JsonParser().parse(getIntent().getStringExtra("DATA"))).get("vbdis").getAsDouble();

        product_ori = (List<Map<String, Object>>)getIntent().getSerializableExtra("PRODUCT0");
        product_new = (List<Map<String, Object>>)getIntent().getSerializableExtra("PRODUCT1");
        // Without a previous edited list, each original map is copied into a new HashMap, so
        // writes to product_new leave the maps in product_ori unchanged. The untick path relies on
        // those unchanged originals.
        if(product_new == null || product_new.size() == 0){
            product_new = new ArrayList<>();
            for(Map<String, Object> item : product_ori){
                product_new.add(new HashMap<>(item));
            }
        }
        // checkedList, checkAmount and checkPrice continue a previous selection; on a first visit
        // checkAmount and checkPrice default to 0. Binding reads checkedList for every row, so
        // this extra has to be supplied.
        checkedList = getIntent().getStringArrayListExtra("checkedList");                                       //数据
        checkAmount = getIntent().getIntExtra("checkAmount", 0);
        checkPrice = (float) getIntent().getDoubleExtra("checkPrice", 0);

        adapter = new ListAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);

        toolbarInit();
        tipInit();

    }

    private void toolbarInit() {
        text_title.setText("生日折扣");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image_ok.setVisibility(View.VISIBLE);
        image_ok.setImageResource(R.drawable.finish);
        image_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Having nothing ticked is treated like declining the discount: an empty list and
                // isBirthdaySet false, the same result as the clear dialog's confirm button.
                if(checkAmount <= 0){
                    Intent intent = new Intent();
                    intent.putExtra("DATA", new ArrayList());
                    intent.putExtra("isBirthdaySet", false);
                    intent.putExtra("checkAmount", 0);
                    intent.putExtra("checkPrice", 0.00);
                    intent.putExtra("checkedList", new ArrayList<String>());
                    intent.putExtra("NAME", "");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    Intent intent = new Intent();
                    // Returns all lines in product_new, not just the ticked ones.
                    intent.putExtra("DATA", (Serializable) product_new);
                    intent.putExtra("isBirthdaySet", true);
                    intent.putExtra("checkAmount", checkAmount);
                    intent.putExtra("checkPrice", (double) checkPrice);
                    intent.putExtra("checkedList", checkedList);
                    // Builds a label such as "2件 * 8.0折" for two items at a discount of 0.8.
                    intent.putExtra("NAME", checkAmount + "件 * " + discount * 10 + "折");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        image_clear.setVisibility(View.VISIBLE);
        image_clear.setImageResource(R.drawable.swap);
        image_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(SaleOrder_BirthdayList.this);
                // The dialog is not cancelable, so it closes only through one of its two buttons.
                alert.setCancelable(false);
                alert.setMessage("您确定不参加生日折扣吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("DATA", new ArrayList());
                        intent.putExtra("isBirthdaySet", false);
                        intent.putExtra("checkAmount", 0);
                        intent.putExtra("checkPrice", 0.00);
                        intent.putExtra("checkedList", new ArrayList<String>());
                        intent.putExtra("NAME", "");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The dialog is not shown while the activity is finishing.
                if(!isFinishing()) {
                    alert.show();
                }
            }
        });
    }

    private void tipInit(){
        tip.setText("当前会员的生日折扣是" + discount * 10 + "折\n最多可以选择" + maxAmount + "件折后总金额不超过¥" + maxPrice + "的商品");
    }

    private class ListViewHolder extends RecyclerView.ViewHolder{

        private TextView name;
        private TextView code;
        private TextView amount;
        private TextView oriprice;
        private TextView curprice;
        private TextView color;
        private ImageView pic;
        private CheckBox check;
        private RelativeLayout content;

        public ListViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.name);
            code = (TextView)itemView.findViewById(R.id.code);
            amount = (TextView)itemView.findViewById(R.id.amount);
            oriprice = (TextView)itemView.findViewById(R.id.oriprice);
            curprice = (TextView)itemView.findViewById(R.id.curprice);
            color = (TextView)itemView.findViewById(R.id.color);
            pic = (ImageView)itemView.findViewById(R.id.image);
            check = (CheckBox)itemView.findViewById(R.id.check);
            content = (RelativeLayout)itemView.findViewById(R.id.content);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorder_birthdaylist_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ListViewHolder holder, final int position) {
            Map<String, Object> temp_ori = product_ori.get(position);
            final Map<String, Object> temp_new = product_new.get(position);
            final String name = (String)temp_new.get("name");
            final String code = (String)temp_new.get("code");
            // amount and retailprice must be stored as Integer and Double here, unlike the string
            // prices the gift screen parses.
            final int amount = (Integer)temp_new.get("amount");
            final double oriprice = (Double)temp_new.get("retailprice");
            // Recomputed on every bind from retailprice and discount. The amount subtracted on
            // untick therefore equals the amount added on tick.
            final double curprice = D.priceFormat(scalePos, scaleType, discount * oriprice);
            // Kept so that unticking the line puts back its original discount and price.
            final double oridiscount = (Double)temp_ori.get("discount");
            final double oricashprice = (Double)temp_ori.get("cashprice");
            final String color = temp_new.get("colorname") + "/" + temp_new.get("size");
            final String pic = (String)temp_new.get("img");
            holder.name.setText(name);
            holder.code.setText("款号：" + code);
            holder.amount.setText("数量：" + amount + " 件");
            holder.oriprice.setText("吊牌价：¥ " + oriprice);
            holder.curprice.setText("折扣价：¥ " + curprice);
            holder.color.setText("颜色/尺码：" + color);
            if(!pic.equals("")){
                Ion.with(holder.pic).load(pic);
            }

            // Tick state is restored from checkedList before the listener is set. The listener
            // chooses between tick and untick from the box, and holders are reused across
            // positions.
            if(checkedList.contains("" + position)){
                holder.check.setChecked(true);
            }
            else{
                holder.check.setChecked(false);
            }

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holder.check.isChecked()) {
                        // A line is taken only as a whole, so its full amount and price must fit. For
                        // example, with maxAmount 5 and checkAmount 3, a line of 3 items is
                        // refused.
                        if(amount + checkAmount <= maxAmount  &&
                            checkPrice + curprice * amount <= maxPrice){
                            // The price limit works the same way. With maxPrice 500 and checkPrice
                            // 300, a line of 3 items at 80 each would reach 540, so it is refused
                            // before this point.
                            checkAmount += amount ;
                            checkPrice += curprice * amount;
                            holder.check.setChecked(true);
                            checkedList.add("" + position);
                            // Selected lines carry the birthday discount under "discount" and the
                            // discounted price under "cashprice", which the caller's total adds up.
                            temp_new.put("discount", discount);
                            temp_new.put("cashprice", curprice);
                            // set stores the same map object, so product_new already held the
                            // change after put.
                            product_new.set(position, temp_new);
                        }
                        else
                            T.showShort(getApplicationContext(), "数量或金额超限");
                    }
                    else {
                        // Unticking undoes the tick: the count and total drop by this line's
                        // share, and discount and cashprice go back to their values in
                        // product_ori.
                        checkAmount -= amount;
                        checkPrice -= curprice * amount;
                        holder.check.setChecked(false);
                        checkedList.remove("" + position);
                        temp_new.put("discount", oridiscount);
                        temp_new.put("cashprice", oricashprice);
                        product_new.set(position, temp_new);
                    }
                }
            });

            // Clicks are handled by the row's content layout, so the box only shows the state the
            // adapter sets.
            holder.check.setClickable(false);
        }

        @Override
        public int getItemCount() {
            // When there is no product list, the list shows no rows.
            return SaleOrder_BirthdayList.this.product_new == null ? 0 : SaleOrder_BirthdayList.this.product_new.size();
        }
    }

}
