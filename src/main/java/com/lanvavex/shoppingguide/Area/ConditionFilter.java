/*
 * Shows a filter screen with three grids of checkboxes, for brands, seasons and years, and
 * remembers which ones were ticked. onCreate binds the views, reads the previously stored
 * selections into three JSON arrays, then requests the option lists from the server. When the
 * reply succeeds, convertData merges each stored "saved" flag into the fresh items, and the result
 * goes to that grid's ItemAdapter. Ticking a box or pressing a check-all label then edits those
 * same JsonObjects in place. The finish icon writes the three arrays back under the keys that were
 * read and closes with RESULT_OK, so the next visit restores them.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class ConditionFilter extends AppCompatActivity implements View.OnClickListener {

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private JsonParser parserJson = new JsonParser();
    private BetterRecyclerView recyclerBrand;
    private BetterRecyclerView recyclerSeason;
    private BetterRecyclerView recyclerYears;
    private ImageView back;
    private ImageView finish;
    private TextView title;
    private TextView mTvBrandCheckall;
    private TextView mTvSeasonCheckall;
    private TextView mTvYearsCheckall;
    private AVLoadingIndicatorView indicator;
    private ScrollView scrollView;
    /**
     * Filled by T.getdeptCommon; indexes 0, 1 and 2 are sent as deptcode, clientcode and
     * clientoperaterid in dataInit.
     */
    private String[] common;
    /**
     * Previous selections read in getLastSaveData and used by convertData as the earlier state.
     * After getLastSaveData none of the three is null, because every failure path gives an empty
     * array.
     */
    private JsonArray mBrank_msg;
    private JsonArray mSeason_msg;
    private JsonArray mYears_msg;
    /**
     * One adapter per grid. The type passed to setData decides which name field each shows and
     * which check-all label it updates.
     */
    private ItemAdapter mItemAdapterBrand;
    private ItemAdapter mItemAdapterSeason;
    private ItemAdapter mItemAdapterYears;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_con_filter_activity);
        // initView must run first because getLastSaveData writes the check-all labels.
        // getLastSaveData runs before dataInit, so the stored arrays are ready before the request
        // is sent.
        initView();
        getLastSaveData();
        dataInit();
    }

    private void initView() {
        common = T.getdeptCommon(new String[3]);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        title = (TextView) findViewById(R.id.text_title);
        mTvBrandCheckall = (TextView) findViewById(R.id.tv_brand_checkall);
        mTvSeasonCheckall = (TextView) findViewById(R.id.tv_season_checkall);
        mTvYearsCheckall = (TextView) findViewById(R.id.tv_years_checkall);
        back = (ImageView) findViewById(R.id.action_goBack);
        finish = (ImageView) findViewById(R.id.action_pos1);
        recyclerBrand = (BetterRecyclerView) findViewById(R.id.recycler_brand);
        recyclerSeason = (BetterRecyclerView) findViewById(R.id.recycler_season);
        recyclerYears = (BetterRecyclerView) findViewById(R.id.recycler_years);
        back.setOnClickListener(this);
        finish.setOnClickListener(this);
        mTvBrandCheckall.setOnClickListener(this);
        mTvSeasonCheckall.setOnClickListener(this);
        mTvYearsCheckall.setOnClickListener(this);

        title.setText("条件筛选");
        back.setVisibility(View.VISIBLE);
        finish.setVisibility(View.VISIBLE);
        finish.setImageResource(R.drawable.finish);
        // Nested scrolling is turned off so the three grids move with the enclosing ScrollView
        // rather than scrolling on their own.
        recyclerBrand.setNestedScrollingEnabled(false);
        recyclerSeason.setNestedScrollingEnabled(false);
        recyclerYears.setNestedScrollingEnabled(false);
        // Each grid lays out three checkboxes per row.
        recyclerBrand.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerSeason.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerYears.setLayoutManager(new GridLayoutManager(this, 3));
        // Adapters start with no data, and getItemCount returns 0 until setData is called from the
        // server reply.
        mItemAdapterBrand = new ItemAdapter();
        mItemAdapterSeason = new ItemAdapter();
        mItemAdapterYears = new ItemAdapter();
        recyclerBrand.setAdapter(mItemAdapterBrand);
        recyclerSeason.setAdapter(mItemAdapterSeason);
        recyclerYears.setAdapter(mItemAdapterYears);

    }

    private void getLastSaveData() {
        //先获取本地已存储的数据，转换成json，如果是第一次进入，本地为空，返回""，所以捕获异常
        try {
            // A stored value that fails to parse throws, and so does one that parses to something
            // other than an array (for example JsonNull from the text "null"); either case falls
            // back to an empty array.
            mBrank_msg = (JsonArray) parserJson.parse(String.valueOf(S.get(getApplicationContext(), "save_brand_data", "")));
        } catch (Exception e) {
            mBrank_msg = new JsonArray();
        }
        try {
            mYears_msg = (JsonArray) parserJson.parse(String.valueOf(S.get(getApplicationContext(), "save_years_data", "")));
        } catch (Exception e) {
            mYears_msg = new JsonArray();
        }
        try {
            mSeason_msg = (JsonArray) parserJson.parse(String.valueOf(S.get(getApplicationContext(), "save_seson_data", "")));
        } catch (Exception e) {
            mSeason_msg = new JsonArray();
        }
        // The label reads check-all when the stored text contains "false", and cancel-check-all
        // otherwise. "[]" has no "false", so a first visit shows cancel-check-all, which matches
        // convertData marking every item saved.
        mTvBrandCheckall.setText(mBrank_msg.toString().contains("false") ? getResources().getString(R.string.common_checkall) : getResources().getString(R.string.common_cancel_checkall));
        mTvSeasonCheckall.setText(mSeason_msg.toString().contains("false") ? getResources().getString(R.string.common_checkall) : getResources().getString(R.string.common_cancel_checkall));
        mTvYearsCheckall.setText(mYears_msg.toString().contains("false") ? getResources().getString(R.string.common_checkall) : getResources().getString(R.string.common_cancel_checkall));
    }

    /**
     * Copies each saved flag onto the fresh item at the same index. This relies on the server
     * returning the items in the same order. With no earlier save ("[]"), or no saved item at an
     * item's index, the item is marked saved = true. An empty list ("[{}]") gives an empty array.
     * Otherwise the current array is changed in place and returned.
     */
    private JsonArray convertData(JsonArray lastSaveData, JsonArray currentData) {
        if (currentData.toString().equals("[{}]")) {
            return new JsonArray();
        }
        String lastData = lastSaveData.toString();
        for (int i = 0; i < currentData.size(); i++) {
            JsonObject object = currentData.get(i).getAsJsonObject();
            // Example: stored [{"saved":false}] with three fresh items gives saved false, true,
            // true. Index 0 copies the stored flag, and indexes 1 and 2 lie past the stored size.
            if (lastData.equals("[]") || i >= lastSaveData.size()) {
                object.addProperty("saved", true);
            } else {
                // Items are matched by position only, not by name, so the stored item at index i
                // must carry a boolean "saved" field.
                object.addProperty("saved", lastSaveData.get(i).getAsJsonObject().get("saved").getAsBoolean());
            }
        }
        return currentData;
    }

    private void dataInit() {
        // Parameters and handler are rebuilt on each call, so a retry from the failure dialog
        // sends a fresh request with the same three values from common.
        params = D.getCommonParams(this);
        params.put("deptcode", common[0]);
        params.put("clientcode", common[1]);
        params.put("clientoperaterid", common[2]);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only "1" in Ret_flag counts as success. Any other value goes to onFailure, with
                // the decoded Ret_msg text as the dialog message.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject mResultDJsonData = (JsonObject) parserJson.parse(content);
                    // The reply must hold trade_msg, season_msg and date1_msg. They feed the
                    // brand, season and years grids with types 1, 2 and 3.
                    JsonArray trade_msg = mResultDJsonData.get("trade_msg").getAsJsonArray();
                    JsonArray season_msg = mResultDJsonData.get("season_msg").getAsJsonArray();
                    JsonArray date1_msg = mResultDJsonData.get("date1_msg").getAsJsonArray();
                    mItemAdapterBrand.setData(convertData(mBrank_msg, trade_msg), 1);
                    mItemAdapterSeason.setData(convertData(mSeason_msg, season_msg), 2);
                    mItemAdapterYears.setData(convertData(mYears_msg, date1_msg), 3);
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Retry calls dataInit again. Cancel closes the screen without storing anything.
                T.showDialog(ConditionFilter.this, error.getMessage()).setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Swaps the loading indicator for the scroll view once the request ends.
                scrollView.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }
        };
        StateUtils.requestClient(API.GET_VIP_BESPEAK_FILTER, handler, params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_goBack:
                finish();
                break;
            case R.id.tv_brand_checkall:
                // The label text doubles as the grid's state. While it reads check-all, a press
                // ticks every item and flips the label; otherwise the press unticks all items.
                if (mTvBrandCheckall.getText().equals(getResources().getString(R.string.common_checkall))) {
                    mItemAdapterBrand.setIsCheckAll(true);
                    mTvBrandCheckall.setText(getResources().getString(R.string.common_cancel_checkall));
                } else {
                    mItemAdapterBrand.setIsCheckAll(false);
                    mTvBrandCheckall.setText(getResources().getString(R.string.common_checkall));
                }
                break;
            case R.id.tv_season_checkall:
                // Same toggle as for brands, applied to the season grid.
                if (mTvSeasonCheckall.getText().equals(getResources().getString(R.string.common_checkall))) {
                    mItemAdapterSeason.setIsCheckAll(true);
                    mTvSeasonCheckall.setText(getResources().getString(R.string.common_cancel_checkall));
                } else {
                    mItemAdapterSeason.setIsCheckAll(false);
                    mTvSeasonCheckall.setText(getResources().getString(R.string.common_checkall));
                }
                break;
            case R.id.tv_years_checkall:
                // Same toggle as for brands, applied to the years grid.
                if (mTvYearsCheckall.getText().equals(getResources().getString(R.string.common_checkall))) {
                    mItemAdapterYears.setIsCheckAll(true);
                    mTvYearsCheckall.setText(getResources().getString(R.string.common_cancel_checkall));
                } else {
                    mItemAdapterYears.setIsCheckAll(false);
                    mTvYearsCheckall.setText(getResources().getString(R.string.common_checkall));
                }
                break;
            case R.id.action_pos1:
                // saveData stores the selections and closes. The back icon closes without storing,
                // so edits made on the screen are dropped.
                saveData();
                break;
        }
    }

    private void saveData() {
        // String.valueOf gives each array's JSON text, which getLastSaveData parses back. If no
        // reply arrived, getData is null and "null" is stored, which reads back as an empty array.
        String brand = String.valueOf(mItemAdapterBrand.getData());
        String season = String.valueOf(mItemAdapterSeason.getData());
        String years = String.valueOf(mItemAdapterYears.getData());
        // These keys must match the ones read in getLastSaveData exactly, including
        // save_seson_data.
        S.put(this, "save_brand_data", brand);
        S.put(this, "save_seson_data", season);
        S.put(this, "save_years_data", years);
        // Reports RESULT_OK to the screen that started this one for a result.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Binds one JSON array to a grid of checkboxes. The JsonObjects are those in the array
     * returned by convertData, so checkbox changes write straight into the data that saveData
     * stores.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private JsonArray mData;
        /**
         * 1, 2 or 3 for brand, season or years. It picks the name field in onBindViewHolder and
         * the label in the listener.
         */
        private int type;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ConditionFilter.this).inflate(R.layout.area_ranksettings_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // temp is final so the listener below writes to this row's object.
            final JsonObject temp = mData.get(position).getAsJsonObject();
            boolean saved = temp.get("saved").getAsBoolean();
            String name;
            switch (type) {
                case 1:
                    name = temp.get("TrademarkName").getAsString();
                    break;
                case 2:
                    name = temp.get("SeasonName").getAsString();
                    break;
                case 3:
                    name = temp.get("date1").getAsString();
                    break;
                // Any other type falls back to the brand name field.
                default:
                    name = temp.get("TrademarkName").getAsString();
                    break;
            }
            holder.check.setText(name);
            // The old listener is removed before setChecked. Otherwise a recycled holder would
            // write this row's saved value into the object of the row it showed before.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(saved);
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    temp.addProperty("saved", isChecked);
                    // After each change the whole array is scanned as text. Any unticked item sets
                    // the label to check-all, and when all are ticked it becomes cancel-check-all,
                    // keeping the label in line with the toggle in onClick.
                    if (mData.toString().contains("false")) {
                        switch (type){
                            case 1:
                                mTvBrandCheckall.setText(getResources().getString(R.string.common_checkall));
                                break;
                            case 2:
                                mTvSeasonCheckall.setText(getResources().getString(R.string.common_checkall));
                                break;
                            case 3:
                                mTvYearsCheckall.setText(getResources().getString(R.string.common_checkall));
                                break;
                        }
                    } else {
                        switch (type){
                            case 1:
                                mTvBrandCheckall.setText(getResources().getString(R.string.common_cancel_checkall));
                                break;
                            case 2:
                                mTvSeasonCheckall.setText(getResources().getString(R.string.common_cancel_checkall));
                                break;
                            case 3:
                                mTvYearsCheckall.setText(getResources().getString(R.string.common_cancel_checkall));
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // mData is null before the first reply, which gives 0 rows.
            return mData != null && !mData.toString().equals("[{}]") ?
                    mData.size() : 0;
        }

        public void setData(JsonArray data, int type) {
            mData = data;
            this.type = type;
            notifyDataSetChanged();
        }

        public JsonArray getData() {
            return mData;
        }

        /**
         * Sets saved on every item and rebinds the grid. Before data arrives it does nothing,
         * though onClick still flips the label.
         */
        public void setIsCheckAll(Boolean isCheckAll) {
            if (mData == null) {
                return;
            }
            for (JsonElement object : mData) {
                object.getAsJsonObject().addProperty("saved", isCheckAll);
            }
            notifyDataSetChanged();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * The single checkbox of area_ranksettings_item, holding both the item name and its ticked
         * state.
         */
        private CheckBox check;

        public ItemViewHolder(View itemView) {
            super(itemView);
            check = (CheckBox) itemView.findViewById(R.id.check);
        }
    }
}
