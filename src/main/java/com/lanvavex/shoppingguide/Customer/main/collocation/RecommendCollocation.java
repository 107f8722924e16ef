/*
 * Shows a recommended product with its details and a list of matching outfit combinations, loaded
 * from the size, colour code and specification passed in the Intent. CollocationRequest reports
 * back through the CollocationCallback methods. Start shows the loading indicator, success fills
 * the header from the first returned entity and hands its combinations to CollocationAdapter, and
 * failure hides both. Tapping a row's change-group control asks for a replacement combination,
 * which is written into the shared mCombination list at the same position. The change-size button
 * opens a bottom popup of colour and size choices, and its confirm button requests the data again
 * with the chosen size and colour code.
 */
package com.lanvavex.shoppingguide.Customer.main.collocation;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.collocation.CollocationRetdataEntity;
import com.lanvavex.shoppingguide.Customer.main.PopupWindowManager;
import com.lanvavex.shoppingguide.Customer.main.collocation.request.CollocationCallback;
import com.lanvavex.shoppingguide.Customer.main.collocation.request.CollocationRequest;
import com.lanvavex.shoppingguide.Customer.main.collocation.request.IOnchangeGroupClickListener;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.lanvavex.shoppingguide.View.FlowLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

/**
 * Acts as its own request callback, row-click listener and click handler, so all replies and taps
 * arrive at this one activity instance.
 */
public class RecommendCollocation extends Activity implements CollocationCallback, IOnchangeGroupClickListener, View.OnClickListener {

    /**
     * Starting query values, read from the Intent extras SIZE, COLORCODE and SPECIFICATION.
     * mSpecification is also reused when the popup requests data again.
     */
    private String mColorcode;
    private String mSize;
    private String mSpecification;


    private BetterRecyclerView recycler;
    private ScrollView scrollview;
    private AVLoadingIndicatorView indicator;

    private ImageView recommend_img;
    private TextView
            title,
            size,
            color,
            inventory,
            price,
            sold, //已售
            text_title;
    private Button change_size;
    private CollocationRequest mCollocationRequest;

    private CollocationAdapter mAdapter;
    /**
     * The same list object the adapter holds; change-group replies overwrite its entries in place
     * by position.
     */
    private List<CollocationRetdataEntity.CombinationEntity> mCombination;
    /**
     * First entity of the latest successful response. It is null until one arrives, and both
     * onChangeGroupClick and the size popup read from it.
     */
    private CollocationRetdataEntity mRetdataEntity;
    private PopupWindowManager mPopupWindowManager;
    /**
     * Choices made in the size popup. They stay null until the user taps a colour or size button,
     * and are reset to null when the chosen option has a stock of "0". The confirm button only
     * proceeds when both are set.
     */
    private String mSelectedSize;
    private String mSelectedColorCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recommend_collo_activity);

        getIntentData();
        actionBarInit();
        // initView must run before initRecycler, which uses the recycler view that initView finds.
        // requestData runs last, after all views are in place.
        initView();
        initRecycler();
        requestData();
    }

    private void requestData() {
        mCollocationRequest = new CollocationRequest(this);
        // Requests with the Intent values; this activity is registered as the callback right after
        // this call.
        mCollocationRequest.dataInit(mSize, mColorcode, mSpecification);
        mCollocationRequest.setCollocationCallback(this);
    }

    private void getIntentData() {
        mSize = getIntent().getStringExtra("SIZE");
        mColorcode = getIntent().getStringExtra("COLORCODE");
        mSpecification = getIntent().getStringExtra("SPECIFICATION");
    }

    private void initRecycler() {
        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(new LinearLayoutManager(this));


        mAdapter = new CollocationAdapter(this);
        mAdapter.setIOnchangeGroupClickListener(this);
        recycler.setAdapter(mAdapter);
    }

    private void initView() {

        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        recommend_img = (ImageView) findViewById(R.id.recommend_img);
        title = (TextView) findViewById(R.id.title);
        size = (TextView) findViewById(R.id.size);
        color = (TextView) findViewById(R.id.color);
        inventory = (TextView) findViewById(R.id.inventory);
        price = (TextView) findViewById(R.id.price);
        sold = (TextView) findViewById(R.id.sold);
        change_size = (Button) findViewById(R.id.change_size);
        recycler = (BetterRecyclerView) findViewById(R.id.recycler);

        change_size.setOnClickListener(this);
    }

    private void actionBarInit() {
        ImageView action_goBack = (ImageView) findViewById(R.id.action_goBack);
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText("推荐搭配");
        action_goBack.setVisibility(View.VISIBLE);
        action_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCallbackSuccess(ResponseRetData<List<CollocationRetdataEntity>> responseRetData) {
        // A null or empty response returns before any visibility change, so the views keep
        // whatever state they had.
        if (responseRetData == null || responseRetData.getRetdata().size() == 0) {
            return;
        }
        scrollview.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.GONE);
        // Only the first entity is shown; any further entries in retdata are ignored.
        mRetdataEntity = responseRetData.getRetdata().get(0);
        initData(mRetdataEntity);
    }

    @Override
    public void onCallbackStart() {
        scrollview.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallbackFaiule() {
        scrollview.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
    }

    @Override
    public void onCallChangeGroupSuccess(ResponseRetData<List<CollocationRetdataEntity.CombinationEntity>> retData, int position) {
        if (retData == null || retData.getRetdata().size() == 0) {
            return;
        }
        // The first returned combination replaces the row at position; for example, position 2
        // swaps the third row, and only that row is rebound.
        CollocationRetdataEntity.CombinationEntity combinationEntity = retData.getRetdata().get(0);
        mCombination.set(position, combinationEntity);

        mAdapter.setDatalist(mCombination);
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void onCallChangeGroupFaiule() {
        T.showLong(this, "数据请求失败~");
    }

    private void initData(CollocationRetdataEntity retdataEntity) {
        Glide.with(this).load(retdataEntity.getImageurl()).centerCrop().into(recommend_img);

        title.setText(retdataEntity.getTitile() + "(" + retdataEntity.getSpecification() + ")");
        color.setText("颜色：" + retdataEntity.getColorName());
        size.setText("尺码：" + retdataEntity.getSize());
        inventory.setText("库存：" + retdataEntity.getAmount());
        price.setText("￥" + retdataEntity.getRetailPrice());
        sold.setText("已售：" + retdataEntity.getHaveSold() + "件");

        // The adapter gets the entity's own combination list, and the full refresh follows because
        // the whole list object has changed.
        mCombination = retdataEntity.getCombination();
        mAdapter.setDatalist(mCombination);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChangeGroupClick(String identifying, int position) {
        // The replacement is requested for the size, colour code and specification currently
        // shown, together with the tapped group's identifier and row position.
        // onCallChangeGroupSuccess receives a position and uses it to place the result.
        mCollocationRequest.changeGroupData(identifying, mRetdataEntity.getSize(), mRetdataEntity.getColorCode(), mRetdataEntity.getSpecification(), position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_size:
                initPopupWindow(v);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the colour and size chooser in a bottom popup. Each call inflates a new layout, so
     * both FlowLayouts start empty and get their buttons added fresh. It reads mRetdataEntity, so
     * it needs an earlier successful load.
     */
    private void initPopupWindow(final View view) {

        if (mPopupWindowManager == null) {
            mPopupWindowManager = new PopupWindowManager();
        }

        View window = mPopupWindowManager.initPopWindow(view, R.layout.recommend_collo_changesize, true);

        final FlowLayout colorSortAll = (FlowLayout) window.findViewById(R.id.colorSortAll);
        final FlowLayout sizeSortAll = (FlowLayout) window.findViewById(R.id.sizeSortAll);

        final RoundedImageView img = (RoundedImageView) window.findViewById(R.id.img);
        TextView price = (TextView) window.findViewById(R.id.price);
        final TextView selected = (TextView) window.findViewById(R.id.selected);
        final TextView inventory = (TextView) window.findViewById(R.id.inventory);
        Button btn_confirm = (Button) window.findViewById(R.id.btn_confirm);

        sizeSortAll.setLookMore(true);
        colorSortAll.setLookMore(true);

        // The popup header starts from the item currently shown: its price, stock, colour name and
        // size.
        price.setText("￥" + mRetdataEntity.getRetailPrice());
        inventory.setText("库存:" + mRetdataEntity.getAmount() + "件");
        selected.setText("已选：" + mRetdataEntity.getColorName() + " " + mRetdataEntity.getSize());
        Glide.with(this).load(mRetdataEntity.getImageurl()).into(img);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new request is sent only when both a size and a colour code are chosen. It
                // uses them with the original specification, and the usual callbacks then refresh
                // the page.
                if (mSelectedColorCode == null || mSelectedSize == null) {
                    T.showLong(RecommendCollocation.this, "请选择商品属性");
                } else {
                    mCollocationRequest.dataInit(mSelectedSize, mSelectedColorCode, mSpecification);
                    mPopupWindowManager.dismissPop();
                }
            }

        });


        int paddingR = D.dp2px(this, 18);
        int paddingT = D.dp2px(this, 4);
        int space = D.dp2px(this, 10);
        colorSortAll.setSpace(space, space);
        sizeSortAll.setSpace(space, space);

        final List<CollocationRetdataEntity.AllColorEntity> allColor = mRetdataEntity.getAllColor();
        final List<CollocationRetdataEntity.AllSizeEntity> allSize = mRetdataEntity.getAllSize();

        // One button per colour, added in allColor order, so the button at child index i always
        // stands for allColor entry i.
        for (int i = 0; i < allColor.size(); i++) {
            final RadioButton btn = new RadioButton(this);
            btn.setText(allColor.get(i).getColorName());
            // The colour matching the item shown starts with the tag "click". In this popup the
            // tag, not the RadioButton's checked state, records which option is selected.
            if (allColor.get(i).getColorName().equals(mRetdataEntity.getColorName())) {
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setBackground(getResources().getDrawable(R.drawable.status_collocation_selected));
                btn.setTag("click");
            } else {
                btn.setTextColor(getResources().getColor(R.color.orange_600));
                btn.setBackground(getResources().getDrawable(R.drawable.status_collocation_normal));
                btn.setTag("none");
            }
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(paddingR, paddingT, paddingR, paddingT);
            // Removes the radio indicator, so the button shows only its text and background.
            btn.setButtonDrawable(null);

            final int finalI = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // First resets every colour button: disabled ones keep their grey look,
                    // enabled ones return to orange, and every tag becomes "none". Only after that
                    // is the tapped button marked as selected.
                    for (int j = 0; j < colorSortAll.getChildCount(); j++) {
                        RadioButton child = (RadioButton) colorSortAll.getChildAt(j);
                        if (!child.isEnabled()) {
                            child.setBackground(getResources().getDrawable(R.drawable.status_collocation_enabled));
                            child.setTextColor(getResources().getColor(R.color.grey_600));
                        } else {
                            child.setTextColor(getResources().getColor(R.color.orange_600));
                            child.setBackground(getResources().getDrawable(R.drawable.status_collocation_normal));
                        }
                        child.setTag("none");
                    }
                    btn.setTag("click");
                    btn.setTextColor(getResources().getColor(R.color.white));
                    btn.setBackground(getResources().getDrawable(R.drawable.status_collocation_selected));

                    // Stock per size for the tapped colour. Entry m is applied to the size button
                    // at child index m, so this list has to be in the same order as allSize; for
                    // example, entry 1 updates the second size button.
                    List<CollocationRetdataEntity.AllColorEntity.SizeOfkucunEntity> sizeOfkucun = allColor.get(finalI).getSizeOfkucun();

                    for (int m = 0; m < sizeOfkucun.size(); m++) {

                        RadioButton childAt = (RadioButton) sizeSortAll.getChildAt(m);
                        // Runs once per stock entry and loads the tapped colour's image into the
                        // popup header.
                        Glide.with(RecommendCollocation.this).load(allColor.get(finalI).getImg1()).into(img);
                        // When a size is selected and still enabled, the selection text becomes
                        // colour plus size and both chosen values are recorded. The stock text
                        // changes only when that entry's size name equals the button text.
                        if (childAt.getTag().equals("click") && childAt.isEnabled()) {//已选
                            String sizeText = (String) childAt.getText();
                            String colorText = (String) btn.getText();
                            if (sizeOfkucun.get(m).getSize().equals(sizeText)) {
                                inventory.setText("库存:" + sizeOfkucun.get(m).getAmount() + "件");
                            }
                            selected.setText("已选：" + colorText + " " + sizeText);
                            mSelectedSize = sizeText;
                            mSelectedColorCode = allColor.get(finalI).getColorCode();
                        }
                        // Stock is compared as text. Only "0" exactly disables the size and drops
                        // it from the selection; "00" or "" would leave it enabled.
                        if (sizeOfkucun.get(m).getAmount().equals("0")) {
                            // A selected size that is out of stock for this colour loses its
                            // selection, so confirm asks for a choice again.
                            if (childAt.getTag().equals("click")) {
                                childAt.setTag("none");
                                mSelectedSize = null;
                            }
                            childAt.setEnabled(false);
                            childAt.setBackground(getResources().getDrawable(R.drawable.status_collocation_enabled));
                            childAt.setTextColor(getResources().getColor(R.color.grey_600));
                        } else {
                            // Sizes in stock are enabled again; an unselected one gets the normal
                            // background with grey text, and the selected one keeps the selected
                            // look.
                            if (!childAt.getTag().equals("click")) {
                                childAt.setBackground(getResources().getDrawable(R.drawable.status_collocation_normal));
                                childAt.setTextColor(getResources().getColor(R.color.grey_600));
                            } else {
                                childAt.setBackground(getResources().getDrawable(R.drawable.status_collocation_selected));
                                childAt.setTextColor(getResources().getColor(R.color.white));
                            }
                            childAt.setEnabled(true);
                        }
                    }

                }
            });
            colorSortAll.addView(btn);
        }

        // Same pattern as the colour loop, for sizes: child index i stands for allSize entry i,
        // and the size shown on the page starts selected.
        for (int i = 0; i < allSize.size(); i++) {
            final RadioButton btn = new RadioButton(this);

            btn.setText(allSize.get(i).getSize());

            if (allSize.get(i).getSize().equals(mRetdataEntity.getSize())) {
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setBackground(getResources().getDrawable(R.drawable.status_collocation_selected));
                btn.setTag("click");
            } else {
                btn.setTextColor(getResources().getColor(R.color.orange_600));
                btn.setBackground(getResources().getDrawable(R.drawable.status_collocation_normal));
                btn.setTag("none");
            }
            btn.setGravity(Gravity.CENTER);

            btn.setButtonDrawable(null);
            btn.setPadding(paddingR, paddingT, paddingR, paddingT);


            final int finalI = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets all size buttons the same way the colour handler does, before marking
                    // the tapped size as selected.
                    for (int j = 0; j < sizeSortAll.getChildCount(); j++) {
                        RadioButton child = (RadioButton) sizeSortAll.getChildAt(j);
                        if (!child.isEnabled()) {
                            child.setBackground(getResources().getDrawable(R.drawable.status_collocation_enabled));
                            child.setTextColor(getResources().getColor(R.color.grey_600));
                        } else {
                            child.setTextColor(getResources().getColor(R.color.orange_600));
                            child.setBackground(getResources().getDrawable(R.drawable.status_collocation_normal));
                        }
                        child.setTag("none");
                    }
                    btn.setTag("click");
                    btn.setTextColor(getResources().getColor(R.color.white));
                    btn.setBackground(getResources().getDrawable(R.drawable.status_collocation_selected));

                    // Stock per colour for the tapped size, applied by index to the colour
                    // buttons, so entry m updates colour button m.
                    List<CollocationRetdataEntity.AllSizeEntity.ColorOfKuCunEntity> colorOfKuCun = allSize.get(finalI).getColorOfKuCun();
                    for (int m = 0; m < colorOfKuCun.size(); m++) {

                        RadioButton childAt = (RadioButton) colorSortAll.getChildAt(m);

                        if (childAt.getTag().equals("click") && childAt.isEnabled()) {
                            String colorText = (String) childAt.getText();
                            String sizeText = (String) btn.getText();
                            // The colour code is recorded only when the entry's colour name
                            // matches the selected button's text. Otherwise mSelectedColorCode
                            // keeps its earlier value, while the size and selection text are still
                            // updated.
                            if (colorOfKuCun.get(m).getColorName().equals(colorText)) {
                                inventory.setText("库存:" + colorOfKuCun.get(m).getAmount() + "件");
                                mSelectedColorCode = colorOfKuCun.get(m).getColorCode();
                            }
                            selected.setText("已选：" + colorText + " " + sizeText);
                            mSelectedSize = sizeText;
                        }

                        // As above, only the exact text "0" disables the colour and drops it from
                        // the selection.
                        if (colorOfKuCun.get(m).getAmount().equals("0")) {
                            // A selected colour that is out of stock is deselected and its code
                            // cleared, so confirm is blocked until another colour is chosen.
                            if (childAt.getTag().equals("click")) {
                                childAt.setTag("none");
                                mSelectedColorCode = null;
                            }
                            childAt.setBackground(getResources().getDrawable(R.drawable.status_collocation_enabled));
                            childAt.setTextColor(getResources().getColor(R.color.grey_600));
                            childAt.setEnabled(false);
                        } else {
                            if (!childAt.getTag().equals("click")) {
                                childAt.setBackground(getResources().getDrawable(R.drawable.status_collocation_normal));
                                childAt.setTextColor(getResources().getColor(R.color.grey_600));
                            } else {
                                childAt.setBackground(getResources().getDrawable(R.drawable.status_collocation_selected));
                                childAt.setTextColor(getResources().getColor(R.color.white));
                            }
                            childAt.setEnabled(true);
                        }
                    }

                }
            });

            sizeSortAll.addView(btn);
        }

    }
}
