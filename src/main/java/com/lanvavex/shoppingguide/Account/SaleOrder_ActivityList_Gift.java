/*
 * Lets the user tick up to a set number of gifts from a list passed in under "DATA", and returns
 * the ticked entries as the activity result. onCreate reads the gift maps and the "AMOUNT" limit,
 * sets up the RecyclerView with ListAdapter, then wires the toolbar and the tip. Each row click in
 * ListAdapter toggles that row's tick, keeping checkAmount and the index list check in step. The
 * OK button turns those indices back into gift maps. The activity registers itself with
 * SysApplication in onCreate and removes itself in onDestroy.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.koushikdutta.ion.Ion;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaleOrder_ActivityList_Gift extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_ok;
    private TextView tip;

    private RecyclerView list;
    private ListAdapter adapter;
    private List<Map<String, Object>> gifts;
    /**
     * Count of ticked rows. It rises and falls with the entries added to or removed from check,
     * and it is compared against maxAmount before a new tick is allowed.
     */
    private int checkAmount = 0;
    /**
     * Upper bound on ticks, taken from the "AMOUNT" extra; it is 1 when the extra is absent.
     */
    private int maxAmount;
    /**
     * Positions of ticked rows, stored as decimal strings in the order they were ticked. For
     * example, ticking row 4 and then row 1 gives ["4", "1"].
     */
    private ArrayList<String> check = new ArrayList<>();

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
        setContentView(R.layout.account_saleorder_activitylist_gift);
        SysApplication.getInstance().addActivity(this);

        text_title = (TextView)findViewById(R.id.text_title);                   //标题
        image_goback = (ImageView)findViewById(R.id.action_goBack);             //返回
        image_ok = (ImageView)findViewById(R.id.action_pos1);                   //完成
        tip = (TextView)findViewById(R.id.tip);                                 //说明
        list = (RecyclerView)findViewById(R.id.list);                           //列表
        // Each map is read in onBindViewHolder under warename, Specification, retailprice,
        // currentprice, colorname, size and iamurl. The two prices must be strings that parse as
        // numbers.
        gifts = (List<Map<String, Object>>)getIntent().getSerializableExtra("DATA");//赠品集
        maxAmount = getIntent().getIntExtra("AMOUNT", 1);    //最大件数

        adapter = new ListAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        list.setAdapter(adapter);

        toolbarInit();
        tipInit();

    }

    private void toolbarInit() {
        text_title.setText("选择赠品");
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
                // Maps each stored index back to its entry in gifts, so the returned list follows
                // tick order rather than list order. With check ["4", "1"] it holds gift 4 and
                // then gift 1. With nothing ticked, an empty list is returned.
                List<Map<String, Object>> finalGift = new ArrayList<>();
                for(String s : check){
                    int pos = Integer.parseInt(s);
                    finalGift.add(gifts.get(pos));
                }
                Intent intent = new Intent();
                intent.putExtra("DATA", (Serializable)finalGift);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void tipInit(){
        tip.setText("该订单最多允许选择" + maxAmount + "件赠品");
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

    private class ListViewHolder extends RecyclerView.ViewHolder{

        private TextView name;
        private TextView code;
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
            oriprice = (TextView)itemView.findViewById(R.id.oriprice);
            curprice = (TextView)itemView.findViewById(R.id.curprice);
            color = (TextView)itemView.findViewById(R.id.color);
            pic = (ImageView)itemView.findViewById(R.id.image);
            check = (CheckBox)itemView.findViewById(R.id.check);
            content = (RelativeLayout)itemView.findViewById(R.id.content);
            // Taps are handled by the row's content layout instead, so the box only mirrors the
            // state the adapter sets.
            check.setClickable(false);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_saleorder_activitylist_gift_item, parent, false);
            return new ListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ListViewHolder holder, final int position) {
            Map<String, Object> temp = gifts.get(position);
            final String name = D.decode((String)temp.get("warename"));
            final String code = (String) temp.get("Specification");
            final double oriprice = Double.parseDouble((String) temp.get("retailprice"));
            final double disprice = Double.parseDouble((String) temp.get("currentprice"));
            final String color = D.decode((String) temp.get("colorname")) + "/" + temp.get("size");
            final String pic = (String) temp.get("iamurl");
            holder.name.setText(name);
            holder.code.setText("款号：" + code);
            holder.oriprice.setText("吊牌价：¥ " + oriprice);
            holder.curprice.setText("折扣价：¥ " + disprice);
            holder.color.setText("颜色/尺码：" + color);
            // An image load is only started when the URL is not empty.
            if(!pic.equals("")){
                Ion.with(holder.pic).load(pic);
            }

            // The tick is set from check before the listener is attached. Holders are reused for
            // other positions, and the listener decides between tick and untick from the box's
            // current state.
            if(check.contains("" + position)){
                holder.check.setChecked(true);
            }
            else{
                holder.check.setChecked(false);
            }

            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holder.check.isChecked()) {
                        // With maxAmount 2 and two rows already ticked, a third tap leaves the row
                        // unticked and shows a toast.
                        if(checkAmount < maxAmount) {
                            checkAmount += 1;
                            holder.check.setChecked(true);
                            check.add("" + position);
                        }
                        else
                            T.showShort(getApplicationContext(), "赠品数量以达到上限");
                    }
                    else {
                        // Unticking needs no limit check. remove drops the matching string by
                        // equality.
                        checkAmount -= 1;
                        holder.check.setChecked(false);
                        check.remove("" + position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // When the intent carries no gift list, the list shows no rows instead of failing
            // here.
            return SaleOrder_ActivityList_Gift.this.gifts == null ? 0 : SaleOrder_ActivityList_Gift.this.gifts.size();
        }
    }

}
