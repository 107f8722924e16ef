/*
 * Displays one recommendation's customers below a header row with the plan and output amounts, and
 * lets the user pick customers to message together. All data comes from the launching intent; the
 * inner adapter reads and changes the shared entity list and vipCodeList, and each entity's
 * visible and check flags drive its row's checkbox. A long press, allowed only while isInterval is
 * true, or the select-all button enters selection mode, and checkbox changes keep vipCodeList in
 * step and switch the select-all label. The send button joins the selected codes and opens
 * SendMsgActivity, whose OK result stores a new interval and recomputes isInterval.
 */
package com.lanvavex.shoppingguide.Customer.main.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.recommend.RcommendlistEntity;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.Customer.main.sendmsg.SendMsgActivity;
import com.lanvavex.shoppingguide.R;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendMoreActivity extends Activity implements View.OnClickListener {
    private RecyclerView recycler;
    private TextView tv_checkall;
    private TextView tv_exchange;//群发消息
    /**
     * Request code for SendMsgActivity, matched in onActivityResult.
     */
    private final int SENDMSGREQUESTCODE = 0;
    private TextView text_title;
    private ImageView image_goback;
    private LinearLayout ll_fixed;
    // intent数据
    private List<RcommendlistEntity> mRcommendlistEntities;
    private Double planMoney;
    private Double outPutMoney;
    private String recommendName;
    private String mNoo;
    /**
     * True once the current time has reached mInterval; it decides whether the bottom bar is shown
     * and whether a long press starts selection.
     */
    private Boolean isInterval;
    private RecommendMoreAdapter mRecommendMoreAdapter;
    /**
     * A millisecond time value compared with System.currentTimeMillis; it is 0 when the extra is
     * missing, which makes isInterval true.
     */
    private long mInterval;
    /**
     * Codes of the selected customers; every add checks contains first, so no code appears twice,
     * and the list is sent as one joined string.
     */
    private List<String> vipCodeList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_more_activity);
        // The intent is read before any view setup because the toolbar title and the ll_fixed
        // visibility depend on it.
        getIntentData();
        toolbarInit();
        initView();
        initAdapter();
    }

    //IntentData
    private void getIntentData() {
        Intent intent = getIntent();
        // Null when the extra is absent; the adapter then reports zero rows.
        mRcommendlistEntities = (List<RcommendlistEntity>) intent.getSerializableExtra("rcommendlist");
        planMoney = intent.getDoubleExtra("planMoney", 0.00);
        outPutMoney = intent.getDoubleExtra("outPutMoney", 0.00);
        recommendName = intent.getStringExtra("recommendName");
        mNoo = intent.getStringExtra("noo");
        mInterval = intent.getLongExtra("interval", 0);
        isSendTemMsg();
    }

    private void isSendTemMsg() {
        // Example: mInterval 0 gives a positive difference and true; an mInterval later than now
        // gives a negative difference and false.
        isInterval = (System.currentTimeMillis() - mInterval) >= 0;
    }

    //ToolBar的初始化
    private void toolbarInit() {
        text_title = findViewById(R.id.text_title);
        text_title.setText(recommendName);
        image_goback = findViewById(R.id.action_goBack);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        recycler = findViewById(R.id.recycler);
        tv_checkall = findViewById(R.id.tv_checkall);
        tv_exchange = findViewById(R.id.tv_exchange);
        ll_fixed = findViewById(R.id.ll_fixed);
        tv_checkall.setOnClickListener(this);
        tv_exchange.setOnClickListener(this);
        // While sending is not allowed, the bar holding the select-all and send buttons is hidden.
        if (!isInterval) ll_fixed.setVisibility(View.GONE);
    }

    private void initAdapter() {
        recycler.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(this));

        RecyclerView.ItemDecoration decoration = new SimpleListDividerDecorator(ContextCompat.getDrawable(this,
                R.drawable.list_divider_h), true);
        recycler.addItemDecoration(decoration);
        mRecommendMoreAdapter = new RecommendMoreAdapter();
        recycler.setAdapter(mRecommendMoreAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == SENDMSGREQUESTCODE && data != null) {
            // Stores the interval returned by the send screen and recomputes isInterval, which the
            // long-press handler reads on its next press.
            mInterval = data.getLongExtra("interval", 0);
            isSendTemMsg();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_checkall:
                // The current label picks the direction: the "check all" label selects every row
                // and shows the checkboxes, and any other label clears them, hides the checkboxes
                // and hides this button too.
                if (tv_checkall.getText().equals(getResources().getString(R.string.common_checkall))) {
                    mRecommendMoreAdapter.isChangeCheckBoxAll(true);
                    tv_checkall.setText(getResources().getString(R.string.common_cancel_checkall));
                    tv_checkall.setVisibility(View.VISIBLE);
                } else {
                    mRecommendMoreAdapter.isChangeCheckBoxAll(false);
                    tv_checkall.setText(getResources().getString(R.string.common_checkall));
                    tv_checkall.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_exchange:
                // List.toString gives "[a, b]", and stripping the brackets leaves "a, b"; an empty
                // list gives an empty string.
                String vipcodes = vipCodeList.toString().replace("[", "").replace("]", "");
                Intent intent = new Intent(this, SendMsgActivity.class);
                intent.putExtra("noo", mNoo);
                intent.putExtra("title", recommendName);
                intent.putExtra("vipcodestr", vipcodes);
                intent.putExtra("interval", mInterval);
                startActivityForResult(intent, SENDMSGREQUESTCODE);
                break;
        }
    }

    private class RecommendMoreAdapter extends RecyclerView.Adapter {
        // Types
        private int ITEMTYPETOP = 1;
        private int ITEMTYPECONTENT = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ITEMTYPETOP) {
                return new TopViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recomend_more_top, parent, false));
            }
            return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_more_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TopViewHolder) {
                bindTopData((TopViewHolder) holder);
            } else if (holder instanceof MoreViewHolder) {
                // Content holders are marked not recyclable, so RecyclerView does not reuse them
                // for other positions along with their listeners.
                holder.setIsRecyclable(false);
                bindMoreData((MoreViewHolder) holder);
            }
        }

        private void bindMoreData(final MoreViewHolder holder) {
            // Row 0 is the header, so layout position 1 maps to entity 0.
            final RcommendlistEntity entity = mRcommendlistEntities.get(holder.getLayoutPosition() - 1);
            String img = entity.getVipImg();
            if (TextUtils.isEmpty(img))
                holder.avatar.setImageResource(R.drawable.defavatar);
            else
                Glide.with(RecommendMoreActivity.this).load(img)
                        .error(R.drawable.defavatar).centerCrop().into(holder.avatar);

            holder.title.setText(entity.getVipName());
            holder.sub_title.setText(entity.getMessage());
            // The message must not be null here; an empty message hides the subtitle line.
            holder.sub_title.setVisibility(entity.getMessage().equals("") ? View.GONE : View.VISIBLE);
            holder.description.setText(entity.getAffair());
            holder.checkbox.setChecked(entity.getCheck());
            holder.checkbox.setVisibility(entity.getVisible() ? View.VISIBLE : View.GONE);

            holder.container_child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In selection mode a tap toggles the box, and setChecked fires the listener
                    // below, which updates vipCodeList; outside selection mode the tap opens the
                    // customer's dynamic page.
                    if (entity.getVisible()) {
                        entity.setCheck(!holder.checkbox.isChecked());
                        holder.checkbox.setChecked(holder.checkbox.isChecked() ? false : true);
                    } else {
                        Intent intent = new Intent(RecommendMoreActivity.this, CustomerDynamic.class);
                        intent.putExtra("VIPCODE", entity.getVipCode());
                        startActivity(intent);
                    }
                }
            });

            holder.container_child.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Selection starts only when sending is allowed and the row is not already in
                    // selection mode; otherwise returning false leaves the long press unconsumed.
                    if (isInterval && !entity.getVisible()) {
                        changeCheckBoxAllShow(holder.getLayoutPosition() - 1);
                        return true;
                    } else
                        return false;
                }
            });

            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    entity.setCheck(isChecked);
                    if (isChecked) {
                        if (!vipCodeList.contains(entity.getVipCode()))
                            vipCodeList.add(entity.getVipCode());
                    } else {
                        if (vipCodeList.contains(entity.getVipCode()))
                            vipCodeList.remove(entity.getVipCode());
                    }
                    // Example: with 4 entries and 4 codes selected the label becomes "cancel check
                    // all", and deselecting one switches it back; comparing counts works because
                    // vipCodeList holds no duplicates.
                    if (vipCodeList.size() == mRcommendlistEntities.size()) {
                        tv_checkall.setText(R.string.common_cancel_checkall);
                    } else {
                        tv_checkall.setText(R.string.common_checkall);
                    }
                }
            });
        }

        private void bindTopData(TopViewHolder holder) {
            // Amounts are formatted with String.valueOf, so 1200.0 prints as "1200.0".
            holder.tv_top.setText(String.format(getResources().getString(R.string.customer_recommemd_more_top),
                    String.valueOf(planMoney), String.valueOf(outPutMoney)));
        }

        /**
         * Shows every checkbox, checks only the pressed row and leaves vipCodeList holding just
         * that row's code, then reveals the select-all button.
         */
        private void changeCheckBoxAllShow(int position) {
            for (int i = 0; i < mRcommendlistEntities.size(); i++) {
                RcommendlistEntity entity = mRcommendlistEntities.get(i);
                if (i == position) {
                    entity.setVisible(true);
                    entity.setCheck(true);
                    if (!vipCodeList.contains(entity.getVipCode()))
                        vipCodeList.add(entity.getVipCode());
                } else {
                    mRcommendlistEntities.get(i).setVisible(true);
                    mRcommendlistEntities.get(i).setCheck(false);
                    if (vipCodeList.contains(entity.getVipCode()))
                        vipCodeList.remove(entity.getVipCode());
                }
            }
            tv_checkall.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        }

        /**
         * true selects every row and shows its checkbox; false unchecks and hides them all,
         * leaving selection mode; vipCodeList follows in both cases.
         */
        private void isChangeCheckBoxAll(Boolean isCheck) {
            for (int i = 0; i < mRcommendlistEntities.size(); i++) {
                RcommendlistEntity entity = mRcommendlistEntities.get(i);
                entity.setCheck(isCheck);
                entity.setVisible(isCheck);
                if (isCheck) {
                    if (!vipCodeList.contains(entity.getVipCode()))
                        vipCodeList.add(entity.getVipCode());
                } else {
                    if (vipCodeList.contains(entity.getVipCode()))
                        vipCodeList.remove(entity.getVipCode());
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra row for the header; a null list gives no rows at all, not even the header.
            return mRcommendlistEntities != null ? mRcommendlistEntities.size() + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? ITEMTYPETOP : ITEMTYPECONTENT;
        }
    }

    private class TopViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_top;

        TopViewHolder(View itemView) {
            super(itemView);
            tv_top = itemView.findViewById(R.id.tv_top);
        }
    }

    /**
     * Holder for a customer row; container_child receives its taps and long presses.
     */
    private class MoreViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView avatar;  //头像
        TextView title; //顾客名字
        TextView sub_title;
        TextView description;//事件描述
        CheckBox checkbox;//多选时CheckBox的显示
        RelativeLayout container_child; //点击事件的响应

        MoreViewHolder(View itemView) {
            super(itemView);
            container_child = itemView.findViewById(R.id.container_child);
            avatar = itemView.findViewById(R.id.avatar);
            sub_title = itemView.findViewById(R.id.sub_title);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            checkbox = itemView.findViewById(R.id.checkbox);
        }
    }
}
