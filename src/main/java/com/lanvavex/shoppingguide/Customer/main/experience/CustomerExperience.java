/*
 * Shows a member's cards in a swipeable pager and, under them, a list for the selected card and
 * tab: point, stored-value or rebate history, or coupons. Startup reads vipcode and type from the
 * intent and fetches the cards. Selecting a card, either the first card on load or a later swipe,
 * stores its vipcardid and requests the list for the current mType. Tab clicks request another
 * type, and reaching the bottom of the scroll view asks for the next history page keyed by the
 * last loaded row's time. The fields mType, mIsLoading, mCourseEntityList and vipcardid are shared
 * state that links these asynchronous callbacks.
 */
package com.lanvavex.shoppingguide.Customer.main.experience;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.experience.CardEntity;
import com.lanvavex.shoppingguide.Community.customer.experience.CouponEntity;
import com.lanvavex.shoppingguide.Community.customer.experience.CourseEntity;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.lanvavex.shoppingguide.View.PageListScrollView;
import com.lanvavex.shoppingguide.View.WrapContentHeightViewPager;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class CustomerExperience extends AppCompatActivity implements View.OnClickListener, PageListScrollView.OnScrollToBottomListener {

    /**
     * Every request method overwrites handler and params before sending, so they only ever hold
     * the most recent request.
     */
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private String vipcode;
    /**
     * Filled once in initView and sent as deptcode, clientcode and clientoperaterid, in that
     * order, with every request.
     */
    private String[] mCommon;

    private ImageView image_goback;
    private TextView text_title;

    private BetterRecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;
    private ExperienceAdapter mExperienceAdapter;

    /**
     * Written only in onScrollBottomListener, to test whether the list's final row is on screen.
     */
    private int lastVisibleItem;
    private CircleIndicator mPagerSlide;
    private AVLoadingIndicatorView indicator;
    private PageListScrollView scrollView;
    /**
     * Cards from the last successful card request, indexed by pager position.
     */
    private List<CardEntity> mCardEntities;
    private WrapContentHeightViewPager topCardPager;
    /**
     * Id of the card selected in the pager; initCardValue sets it before any history or coupon
     * request reads it.
     */
    private String vipcardid;
    /**
     * History rows accumulated for the current card and type. Null means nothing is loaded yet,
     * and paging appends to this same list.
     */
    private List<CourseEntity> mCourseEntityList;

    private TextView integralValue,
            storedValue,
            rebateValue,
            couponValue;
    private LinearLayout integral,
            stored,
            rebate,
            coupon;

    private TextView tv_integralName,
            tv_storedName,
            tv_rebateName,
            tv_couponName;
    private TextView nodata;
    /**
     * Kind of list on screen; the code uses "Point", "StoredValue", "rebate" and "coupon". Success
     * callbacks set it, and clicks compare against it so the tab already shown is not requested
     * again.
     */
    private String mType = "";
    /**
     * True while a history request is in flight; every success and failure path of that request
     * clears it.
     */
    private boolean mIsLoading;
    /**
     * True only when the last history response had rows, so bottom scrolling keeps paging only
     * while the server returns data.
     */
    private Boolean isLoadListener = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_experience);
        // Registered in the application-wide activity list; onDestroy removes it.
        SysApplication.getInstance().addActivity(this);
        // Intent data must be read before initView, which branches on mType and starts the first
        // request.
        getIntentData();
        toolbarInit();
        initView();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        vipcode = intent.getStringExtra("vipcode");
        // Null when the extra is absent; initView treats null or empty as the point history.
        mType = intent.getStringExtra("type");
    }

    private void toolbarInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText("会员历程");
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        mCommon = T.getdeptCommon(new String[3]);
        nodata = (TextView) findViewById(R.id.nodata);
        mPagerSlide = (CircleIndicator) findViewById(R.id.pager_slide);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        scrollView = (PageListScrollView) findViewById(R.id.scrollView);
        topCardPager = (WrapContentHeightViewPager) findViewById(R.id.top_card_pager);

        integralValue = (TextView) findViewById(R.id.integral_value);
        storedValue = (TextView) findViewById(R.id.stored_value);
        rebateValue = (TextView) findViewById(R.id.rebate_value);
        couponValue = (TextView) findViewById(R.id.coupon_value);

        mRecyclerView = (BetterRecyclerView) findViewById(R.id.recycler);
        integral = (LinearLayout) findViewById(R.id.integral);
        stored = (LinearLayout) findViewById(R.id.stored);
        rebate = (LinearLayout) findViewById(R.id.rebate);
        coupon = (LinearLayout) findViewById(R.id.coupon);

        tv_integralName = (TextView) findViewById(R.id.tv_integralName);
        tv_storedName = (TextView) findViewById(R.id.tv_storedName);
        tv_rebateName = (TextView) findViewById(R.id.tv_rebateName);
        tv_couponName = (TextView) findViewById(R.id.tv_couponName);

        integral.setOnClickListener(this);
        stored.setOnClickListener(this);
        rebate.setOnClickListener(this);
        coupon.setOnClickListener(this);
        scrollView.setOnScrollToBottomListener(this);
        // Swiping to another card reloads the summary values and the list for that card.
        topCardPager.addOnPageChangeListener(new PagerListener());

        mLayoutManager = new LinearLayoutManager(this);

        // Nested scrolling is off, so paging is driven by the outer PageListScrollView's bottom
        // event rather than by the list itself.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mExperienceAdapter = new ExperienceAdapter(this);
        mRecyclerView.setAdapter(mExperienceAdapter);
        // Only the tab label is highlighted here. The list request must wait for the cards,
        // because it needs vipcardid.
        if (!TextUtils.isEmpty(mType)) {
            switch (mType) {
                case "Point":
                    setCurrentTxt(tv_integralName);
                    break;
                case "StoredValue":
                    setCurrentTxt(tv_storedName);
                    break;
                case "rebate":
                    setCurrentTxt(tv_rebateName);
                    break;
                case "coupon":
                    setCurrentTxt(tv_couponName);
                    break;
            }
        } else {
            // A null or empty type defaults to point history.
            mType = "Point";
        }
        // On success, the card request chains to the first list request through initCardValue(0).
        requestCardMsg();
    }

    /**
     * Coupons for the selected card arrive in one response with no paging, and the adapter is
     * switched to coupon rows (visible type 1).
     */
    private void requestCoupon() {
        params = NewApi.getCommonParams(this);
        params.put("deptcode", mCommon[0]);
        params.put("clientcode", mCommon[1]);
        params.put("clientoperaterid", mCommon[2]);
        params.put("vipcardid", vipcardid);
        params.put("vipcode", vipcode);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<CouponEntity>> retData = T.fromJsonArray(content, CouponEntity.class);
                if (retData.getRetcode() == 1 && retData.getRetdata().size() != 0) {
                    nodata.setVisibility(View.GONE);
                    mExperienceAdapter.setCouponEntities(retData.getRetdata(), 1);
                    mExperienceAdapter.notifyDataSetChanged();
                } else {
                    // Passing null makes the adapter report zero coupon rows, so the old rows
                    // vanish behind the no-data text.
                    mExperienceAdapter.setCouponEntities(null, 1);
                    mExperienceAdapter.notifyDataSetChanged();
                    nodata.setVisibility(View.VISIBLE);
                    nodata.setText("没有优惠券");
                }
                // Set in both branches, so a second click on the coupon tab is ignored. On failure
                // mType keeps its old value, and the tab can be tapped again.
                mType = "coupon";
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(CustomerExperience.this, error.getMessage());
            }
        };
        StateUtils.requestClient(NewApi.VIPCOUPONINFO, handler, params);
    }

    /**
     * 请求会员课程
     */
    private void requestVipCourseMsg(final String type, String time) {
        // A request proceeds when none is loading or when the type differs from the one shown, so
        // a tab switch is not blocked by a pending page. Example: while a Point page loads,
        // another Point call is dropped, but a StoredValue call goes out.
        if (!mIsLoading || !mType.equals(type)) {
            mIsLoading = true;
            params = NewApi.getCommonParams(this);
            params.put("deptcode", mCommon[0]);
            params.put("clientcode", mCommon[1]);
            params.put("clientoperaterid", mCommon[2]);
            params.put("vipcode", vipcode);
            params.put("vipcardid", vipcardid);
            params.put("type", type);
            // Callers pass an empty time to start a list and the last loaded row's time when
            // paging.
            params.put("time", time);
            Log.i("asd", "time: " + time);
            handler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    // Switching type drops the previous type's rows before the response arrives.
                    // An empty response for the new type then reaches the no-data branch instead
                    // of returning early.
                    if (!mType.equals(type)) {
                        mCourseEntityList = null;
                    }
                }

                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    ResponseRetData<List<CourseEntity>> retData = T.fromJsonArray(content, CourseEntity.class);
                    if (retData.getRetcode() == 1 && retData.getRetdata().size() != 0) {
                        nodata.setVisibility(View.GONE);
                        List<CourseEntity> retdata = retData.getRetdata();
                        // Same type means a further page, so rows are appended; a different type
                        // replaces the list.
                        if (mType.equals(type)) {
                            if (mCourseEntityList != null) {
                                mCourseEntityList.addAll(retdata);
                            } else {
                                mCourseEntityList = retdata;
                            }
                        } else {
                            mCourseEntityList = retdata;
                        }
                        // Visible type 0 switches the adapter to history rows; it holds this list
                        // by reference, so later appends show on the next notify.
                        mExperienceAdapter.setCourseEntityList(mCourseEntityList, 0);
                        mExperienceAdapter.notifyDataSetChanged();
                        Log.i("asd", "存在数据: " + retData.getRetdata().size());
                        // Non-empty page, so bottom scrolling may ask for another one.
                        isLoadListener = true;
                    } else {
                        isLoadListener = false;
                        // An empty page after rows are already loaded leaves them shown. This path
                        // clears mIsLoading and returns before mType is updated below.
                        if (mCourseEntityList != null) {
                            mIsLoading = false;
                            return;
                        }
                        nodata.setVisibility(View.VISIBLE);
                        mExperienceAdapter.setCourseEntityList(null, 0);
                        mExperienceAdapter.notifyDataSetChanged();
                        // Only these three types set a message; any other type leaves the previous
                        // text in place.
                        if (type.equals("Point")) {
                            nodata.setText("没有积分记录");
                        } else if (type.equals("rebate")) {
                            nodata.setText("没有返利记录");
                        } else if (type.equals("StoredValue")) {
                            nodata.setText("没有储值记录");
                        }
                    }
                    // mType changes only after the response is handled, so comparisons made while
                    // loading still refer to the list on screen.
                    mType = type;
                    mIsLoading = false;
                }

                @Override
                public void onFailure(Throwable error) {
                    super.onFailure(error);
                    T.showShort(CustomerExperience.this, error.getMessage());
                    // mType and the loaded rows are untouched on failure, so the same request can
                    // simply be sent again.
                    mIsLoading = false;
                }
            };
            StateUtils.requestClient(NewApi.VIPCOURSEINFO, handler, params);
        }
    }

    /**
     * 请求会员卡信息
     */
    private void requestCardMsg() {
        // On success the spinner is replaced by the content even when no cards come back. On
        // failure the spinner is hidden and the error is shown.
        params = NewApi.getCommonParams(this);
        params.put("deptcode", mCommon[0]);
        params.put("clientcode", mCommon[1]);
        params.put("clientoperaterid", mCommon[2]);
        params.put("vipcode", vipcode);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                indicator.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

                ResponseRetData<List<CardEntity>> retData = T.fromJsonArray(content, CardEntity.class);
                // With no cards nothing further is requested, so vipcardid stays unset and the
                // list stays empty.
                if (retData.getRetcode() == 1 && retData.getRetdata().size() != 0) {
                    mCardEntities = retData.getRetdata();
                    initVipCards(mCardEntities);
                    // The pager opens on the first card, so its values and list are loaded
                    // directly here.
                    initCardValue(0);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                indicator.setVisibility(View.GONE);
                T.showShort(CustomerExperience.this, error.getMessage());
            }
        };
        StateUtils.requestClient(NewApi.VIPINFODETIALOFCARD, handler, params);
    }

    /**
     * Fills the four summary values from the card at position, stores its id, and then requests
     * the list for the current mType. The tab in view therefore stays the same when the user
     * swipes between cards.
     */
    private void initCardValue(int position) {
        CardEntity card = mCardEntities.get(position);
        integralValue.setText(String.valueOf(card.getPoint()));
        storedValue.setText(String.valueOf(card.getStoredValue()));
        rebateValue.setText(String.valueOf(card.getRebate()));
        couponValue.setText(String.valueOf(card.getCouponNum()));
        vipcardid = mCardEntities.get(position).getVipCardId();
        if (!mType.equals("coupon"))
            requestVipCourseMsg(mType, "");
        else
            requestCoupon();
    }

    /**
     * Inflates one card view per entity, with its background image, level and id, and hands them
     * to a fixed pager adapter.
     */
    private void initVipCards(List<CardEntity> cardEntityList) {
        ArrayList<View> views = new ArrayList<>();
        for (CardEntity card : cardEntityList) {
            View view = View.inflate(CustomerExperience.this, R.layout.customer_experience_card, null);
            ImageView iv_card_img = (ImageView) view.findViewById(R.id.iv_card_img);
            TextView tv_card_level = (TextView) view.findViewById(R.id.tv_card_level);
            TextView tv_card_id = (TextView) view.findViewById(R.id.tv_card_id);
            Glide.with(this).load(card.getBackground()).centerCrop().into(iv_card_img);
            tv_card_level.setText(card.getMemberLevel());
            tv_card_id.setText(card.getVipCardId());
            views.add(view);
        }
        TopCardViewPager pagerAdapter = new TopCardViewPager(views);
        topCardPager.setAdapter(pagerAdapter);
        mPagerSlide.setViewPager(topCardPager);
        // Dots only appear when there is more than one card to swipe between.
        mPagerSlide.setVisibility(cardEntityList.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Resets all four tab labels to grey at size 12, then marks cur black at size 14, so exactly
     * one label stands out.
     */
    private void setCurrentTxt(TextView cur) {
        tv_integralName.setTextColor(getResources().getColor(R.color.grey_500));
        tv_storedName.setTextColor(getResources().getColor(R.color.grey_500));
        tv_rebateName.setTextColor(getResources().getColor(R.color.grey_500));
        tv_couponName.setTextColor(getResources().getColor(R.color.grey_500));
        tv_integralName.setTextSize(12);
        tv_storedName.setTextSize(12);
        tv_rebateName.setTextSize(12);
        tv_couponName.setTextSize(12);
        cur.setTextSize(14);
        cur.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * The label is highlighted at once, but mType only switches when the response succeeds. Until
     * then a second click on the same tab sends the request again, subject to the loading guard.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.integral:
                if (!mType.equals("Point")) {
                    setCurrentTxt(tv_integralName);
                    requestVipCourseMsg("Point", "");
                }
                break;
            case R.id.stored:
                if (!mType.equals("StoredValue")) {
                    setCurrentTxt(tv_storedName);
                    requestVipCourseMsg("StoredValue", "");
                }
                break;
            case R.id.rebate:
                if (!mType.equals("rebate")) {
                    setCurrentTxt(tv_rebateName);
                    requestVipCourseMsg("rebate", "");
                }
                break;
            case R.id.coupon:
                if (!mType.equals("coupon")) {
                    setCurrentTxt(tv_couponName);
                    requestCoupon();
                }
                break;
        }
    }

    @Override
    public void onScrollBottomListener(boolean isBottom) {
        // Coupons have no paging, and isLoadListener stops paging once a page comes back empty.
        if (isBottom && isLoadListener && !mType.equals("coupon")) {
            lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            // Pages only when the adapter's final row is visible. Example: with 20 rows and last
            // visible position 19, 19 + 1 == 20, so the next page is requested with row 19's time.
            if (lastVisibleItem + 1 == mLayoutManager.getItemCount()) {
                requestVipCourseMsg(mType, mCourseEntityList.get(mCourseEntityList.size() - 1).getTime());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    /**
     * Only selection is handled. Dropping the loaded rows makes the response for the new card
     * replace them instead of being appended.
     */
    private class PagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mCourseEntityList = null;
            initCardValue(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
