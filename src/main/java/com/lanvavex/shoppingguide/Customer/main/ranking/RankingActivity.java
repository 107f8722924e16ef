/*
 * Shows a monthly sales ranking in either department or area view: a header with the leaders of
 * each category and four tabbed lists. onCreate must run initView first, because requestData
 * formats date_month_begin with the formatter that initView creates. RankingRequest reports back
 * through the RankingCallback methods. Start shows the loading indicator. Success stores the first
 * RankRetdata and lets initData fill the header and all four adapters for the checked radio
 * button. Failure offers a retry for the same month. The calendar button opens a month picker
 * dialog that edits date_month_begin in place, and its confirm button requests that month.
 */
package com.lanvavex.shoppingguide.Customer.main.ranking;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.ranking.RankRetdata;
import com.lanvavex.shoppingguide.Community.customer.ranking.RankingEntity;
import com.lanvavex.shoppingguide.Customer.main.ranking.request.RankingCallback;
import com.lanvavex.shoppingguide.Customer.main.ranking.request.RankingRequest;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.lanvavex.shoppingguide.View.VerticalScrollView;
import com.lanvavex.shoppingguide.View.WrapContentHeightViewPager;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.makeramen.roundedimageview.RoundedImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own ranking callback, click handler and month-cell listener.
 */
public class RankingActivity extends Activity implements RankingCallback, View.OnClickListener,MonthAdapter.OnClickMonthItemListener{
    private TabLayout mTabLayout;
    private TabLayout mTabLayoutFixed;
    private WrapContentHeightViewPager mViewPager;
    private List<View> mViewList;
    private AVLoadingIndicatorView indicator;
    private RankingRequest rankingRequest;
    private VerticalScrollView scrollview;
    private TextView rank_first_name, rank_first_amount, Joint_rate_name, Joint_rate_title
            , volume_title, volume_name, cus_price_title, cus_price_name;
    /**业绩排名*/
    private RankingAdapter mRankingAdapter0;
    /**成交量排名*/
    private RankingAdapter mRankingAdapter1;
    /**连带率排名*/
    private RankingAdapter mRankingAdapter2;
    /**客单价排名*/
    private RankingAdapter mRankingAdapter3;
    private RoundedImageView rank_first_avatar,volume_avatar,Joint_rate_avatar,cus_price_avatar;
    private RadioButton mRadiobtn_area,mRadiobtn_dept;

    /**时间选择器*/
    private Calendar date_month_begin;
    /**
     * Pattern yyyyMMdd; every request date string is built with it.
     */
    private SimpleDateFormat mSimpleDateFormat;
    private MonthAdapter mMonthAdapter;
    /**
     * Holds both the department and the area ranking from the last successful response, so
     * switching the radio button redraws without a new request.
     */
    private RankRetdata mRankRetdata;
    /**
     * The ranking currently on screen, which is either the department or the area part of
     * mRankRetdata.
     */
    private RankingEntity mAllRanking;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_ranking_activity);
        initToolbar();
        initView();
        initViewPager();
        requestData();
    }

    private void initViewPager() {
        // The order of the titles matches the adapters 0 to 3 and the type index passed to
        // setDatas.
        String[] pagerTitles = {
                "业绩排名", "成交量排名", "连带率排名", "客单价排名"
        };
        mViewList = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view0 = inflater.inflate(R.layout.ranking_viewpager, null);
        View view1 = inflater.inflate(R.layout.ranking_viewpager, null);
        View view2 = inflater.inflate(R.layout.ranking_viewpager, null);
        View view3 = inflater.inflate(R.layout.ranking_viewpager, null);
        mViewList.add(view0);
        mViewList.add(view1);
        mViewList.add(view2);
        mViewList.add(view3);
        
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(mViewList, pagerTitles);
        mViewPager.setAdapter(viewPagerAdapter);
        // Both tab strips are bound to the same pager, so a tab chosen on either one switches the
        // page and both show the same selection.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayoutFixed.setupWithViewPager(mViewPager);

        // One divider decorator instance is shared by all four lists.
        SimpleListDividerDecorator decorator = new SimpleListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.list_divider_h), true);
        BetterRecyclerView recycler0 = (BetterRecyclerView) view0.findViewById(R.id.recycler);
        BetterRecyclerView recycler1 = (BetterRecyclerView) view1.findViewById(R.id.recycler);
        BetterRecyclerView recycler2 = (BetterRecyclerView) view2.findViewById(R.id.recycler);
        BetterRecyclerView recycler3 = (BetterRecyclerView) view3.findViewById(R.id.recycler);

        mRankingAdapter0 = new RankingAdapter(this);
        mRankingAdapter1 = new RankingAdapter(this);
        mRankingAdapter2 = new RankingAdapter(this);
        mRankingAdapter3 = new RankingAdapter(this);

        initRecycler(recycler0, mRankingAdapter0, decorator);
        initRecycler(recycler1, mRankingAdapter1, decorator);
        initRecycler(recycler2, mRankingAdapter2, decorator);
        initRecycler(recycler3, mRankingAdapter3, decorator);

    }

    private void initRecycler(RecyclerView recyclerView, RankingAdapter adapter, SimpleListDividerDecorator decorator) {
        // Turning off nested scrolling keeps the list from scrolling on its own inside the
        // enclosing scroll view.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new com.lanvavex.shoppingguide.View.LinearLayoutManager(this));
        recyclerView.addItemDecoration(decorator);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a new RankingRequest for the formatted date_month_begin and registers this activity
     * as its callback. Later month changes and retries reuse this instance through dataInit.
     */
    private void requestData() {
        rankingRequest=new RankingRequest(this,mSimpleDateFormat.format(date_month_begin.getTime()));
        rankingRequest.setRankingCallback(this);
    }

    /**
     * type 0 selects the department ranking and any other value selects the area ranking.
     * mRankRetdata must already hold a response.
     */
    private void initData(int type) {
        if (type==0){
            /**
             *  事业部排名
             */
            mAllRanking = mRankRetdata.getDeptRanking();
        }else {
            /**
             *  区域排名
             */
           mAllRanking = mRankRetdata.getAreaRanking();
        }

        rank_first_name.setText(mAllRanking.getTotalName() + "占领了封面");
        String totalAvatar = mAllRanking.getTotalAvatar();
        if (!TextUtils.isEmpty(totalAvatar)){
            Glide.with(this).load(totalAvatar).centerCrop().into(rank_first_avatar);
        }else {
            rank_first_avatar.setImageResource(R.drawable.defavatar);
        }
        float totalVal = mAllRanking.getTotalVal();
        // The "##0" pattern drops the fraction and uses no grouping. For example, 1234.6 becomes
        // "1235" and 0.4 becomes "0".
        DecimalFormat fnum=new DecimalFormat("##0");
        String parseTotalVal = fnum.format(totalVal);
        rank_first_amount.setText("￥"+parseTotalVal);

        setSynthesize(volume_title,volume_name,volume_avatar,"成交量魁榜",mAllRanking.getVolumeName(), mAllRanking.getVolumeAvatar(), mAllRanking.getVolumeVal());
        setSynthesize(Joint_rate_title,Joint_rate_name,Joint_rate_avatar,"连带率魁榜",mAllRanking.getRelatedName(), mAllRanking.getRelatedAvatar(), mAllRanking.getRelatedVal());
        setSynthesize(cus_price_title,cus_price_name,cus_price_avatar,"客单价魁榜",mAllRanking.getGuestPriceName(), mAllRanking.getGuestPriceAvatar(), mAllRanking.getGuestPriceVal());

        // The second argument tells each adapter which ranking it shows, matching the page order
        // in initViewPager.
        mRankingAdapter0.setDatas(mAllRanking.getTotalRank(), 0);
        mRankingAdapter1.setDatas(mAllRanking.getVolumeRank(), 1);
        mRankingAdapter2.setDatas(mAllRanking.getRelatedRank(), 2);
        mRankingAdapter3.setDatas(mAllRanking.getGuestPriceRank(), 3);
    }

    private void setSynthesize(TextView tv_title,TextView tv_name, RoundedImageView avatar,String txt_title,String txt_name,String url,double value){
        // An empty or null URL falls back to the default avatar. Otherwise Glide loads and
        // centre-crops the image.
        if (TextUtils.isEmpty(url)||url.equals("")){
            avatar.setImageResource(R.drawable.defavatar);
        }else {
            Glide.with(this).load(url).centerCrop().into(avatar);
        }

        tv_title.setText(txt_title);
        tv_name.setText(txt_name);

    }

    private void initToolbar() {
    }

    private void initView() {
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mTabLayoutFixed = (TabLayout) findViewById(R.id.tabLayoutFixed);
        mViewPager = (WrapContentHeightViewPager) findViewById(R.id.viewPager);
        mRadiobtn_area = (RadioButton) findViewById(R.id.area_item);
        mRadiobtn_dept = (RadioButton) findViewById(R.id.dept_item);
        scrollview = (VerticalScrollView)findViewById(R.id.scrollview);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        rank_first_avatar = (RoundedImageView) findViewById(R.id.rank_first_avatar);
        rank_first_name = (TextView) findViewById(R.id.rank_first_name);
        rank_first_amount = (TextView) findViewById(R.id.rank_first_amount);
        volume_title = (TextView) findViewById(R.id.volume_title);
        volume_avatar = (RoundedImageView) findViewById(R.id.volume_avatar);
        volume_name = (TextView) findViewById(R.id.volume_name);
        /*连带率*/
        Joint_rate_name = (TextView) findViewById(R.id.Joint_rate_name);
        Joint_rate_avatar = (RoundedImageView) findViewById(R.id.Joint_rate_avatar);
        Joint_rate_title = (TextView) findViewById(R.id.Joint_rate_title);
        /*客单价*/
        cus_price_name = (TextView) findViewById(R.id.cus_price_name);


        cus_price_title = (TextView) findViewById(R.id.cus_price_title);
        cus_price_avatar = (RoundedImageView) findViewById(R.id.cus_price_avatar);
        findViewById(R.id.action_goBack).setOnClickListener(this);
        findViewById(R.id.calendar).setOnClickListener(this);
        mRadiobtn_dept.setOnClickListener(this);
        mRadiobtn_area.setOnClickListener(this);
        scrollview.setView(findViewById(R.id.fixed_top),mTabLayoutFixed);

        // Starts at the current moment. The day is reset to the first of the month only when a
        // month is picked or the picker is cancelled.
        date_month_begin=Calendar.getInstance();
        mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null request marks the activity as destroyed, so the success and failure callbacks
        // return before they touch the views.
        rankingRequest=null;
    }

    @Override
    public void onCallbackStart() {
        indicator.setVisibility(View.VISIBLE);
        scrollview.setVisibility(View.GONE);
    }

    @Override
    public void onCallbackSuccess(ResponseRetData<List<RankRetdata>> rankingRet) {
        if (rankingRequest == null) {
            return;
        }
        indicator.setVisibility(View.GONE);
        scrollview.setVisibility(View.VISIBLE);
        // When the response is null or empty, the old header and lists stay on screen, even though
        // the indicator is already hidden.
        if(rankingRet==null||rankingRet.getRetdata()==null||rankingRet.getRetdata().isEmpty()||rankingRet.getRetdata().get(0)==null){
            return;
        }

        mRankRetdata = rankingRet.getRetdata().get(0);

        // The radio button that was last checked decides whether the new data is shown as the area
        // ranking or the department ranking.
        initData(mRadiobtn_area.isChecked() ? 1 : 0);

    }

    @Override
    public void onCallbackFaiule(String error, final String month) {
        if (rankingRequest == null) {
            return;
        }
        indicator.setVisibility(View.GONE);
        scrollview.setVisibility(View.GONE);
        T.showDialog(this, R.string.networkfailure)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rankingRequest.dataInit(RankingActivity.this,month);
                    }
                }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RankingActivity.this.finish();
            }
        }).create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_goBack:
                finish();
                break;
            case R.id.dept_item:
                // The button is checked first and then the stored response is redrawn for that
                // view. No new request is made.
                mRadiobtn_dept.setChecked(true);
                initData(0);
                break;
            case R.id.area_item:
                mRadiobtn_area.setChecked(true);
                initData(1);
                break;
            case R.id.calendar:
                showChangeMonth();
                break;
            default:
                break;
        }
    }

    private void showChangeMonth(){
            View mDialogMonthView= LayoutInflater.from(this).inflate(R.layout.area_week_alert,null);
            AlertDialog.Builder builder=new  AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setView(mDialogMonthView);

            // A snapshot taken before any edits is used both to highlight the month the dialog
            // opened on and to restore date_month_begin on cancel.
            final Calendar current=(Calendar)date_month_begin.clone();
            mMonthAdapter=new MonthAdapter(this,current);
            mMonthAdapter.setOnClickMonthItemListener(this);
            // The grid is filled with D.getMonths for the year of date_month_begin and laid out
            // four cells per row.
            mMonthAdapter.setData(D.getMonths(date_month_begin.get(Calendar.YEAR)));
            final TextView year=(TextView) mDialogMonthView.findViewById(R.id.year);
            RecyclerView list=(RecyclerView)mDialogMonthView.findViewById(R.id.list);
            list.setLayoutManager(new GridLayoutManager(this,4));
            list.setAdapter(mMonthAdapter);
            year.setText(date_month_begin.get(Calendar.YEAR)+"年");
            mDialogMonthView.findViewById(R.id.previousYear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The year arrows change date_month_begin directly and rebuild the month list
                    // for the new year. Cancel undoes this.
                    date_month_begin.add(Calendar.YEAR,-1);
                    mMonthAdapter.setData(D.getMonths(date_month_begin.get(Calendar.YEAR)));
                    year.setText(date_month_begin.get(Calendar.YEAR)+"年");
                }
            });
            mDialogMonthView.findViewById(R.id.nextYear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    date_month_begin.add(Calendar.YEAR,1);
                    mMonthAdapter.setData(D.getMonths(date_month_begin.get(Calendar.YEAR)));
                    year.setText(date_month_begin.get(Calendar.YEAR)+"年");
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Confirm requests the date that date_month_begin now holds, after any month
                    // taps and year changes.
                    rankingRequest.dataInit(RankingActivity.this,mSimpleDateFormat.format(date_month_begin.getTime()));
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel restores the snapshot and then moves to the first day of that month,
                    // so the day afterwards can differ from the one before the dialog opened.
                    date_month_begin.setTime(current.getTime());
                    date_month_begin.set(Calendar.DAY_OF_MONTH,current.getActualMinimum(Calendar.DAY_OF_MONTH));
                }
            });
            builder.show();
    }

    @Override
    public void clickMonthItem(Calendar begin) {
        // The tapped month is copied into date_month_begin and moved to its first day. setCurrent
        // then takes a clone of it, and notifyDataSetChanged redraws the highlight.
        date_month_begin.setTime(begin.getTime());
        date_month_begin.set(Calendar.DAY_OF_MONTH,begin.getActualMinimum(Calendar.DAY_OF_MONTH));
        mMonthAdapter.setCurrent(date_month_begin);
        mMonthAdapter.notifyDataSetChanged();
    }
}
