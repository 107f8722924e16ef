/*
 * Screen that looks up a coupon and lets the user redeem it for a store. The launch code is split
 * into a coupon code and a password, and getCouponInfo fetches the coupon. bindData shows the
 * coupon's image, value and validity, and uses its status, type, balance and dates to show either
 * the redeem button or a reason hint. Pressing the button builds a CouponCommit in done and sends
 * it through hexiaoCoupon behind a blocking loading dialog. Success opens a dialog whose confirm
 * button finishes the activity. Failures show a toast, and a failed lookup also offers reload.
 */
package com.lanvavex.shoppingguide_new.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.bean.CouponCommit;
import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.data.model.CouponInfo;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.observers.DisposableSingleObserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CouponActivity extends BaseActivity {

    /**
     * Extra keys shared by startActivity and onCreate.
     */
    private static final String ARG_CODE = "ARG_CODE";
    private static final String ARG_CLIENTCODE = "ARG_CLIENTCODE";
    private static final String ARG_DEPTCODE = "ARG_DEPTCODE";
    private static final String ARG_DEPTNAME = "ARG_DEPTNAME";

    private String mCouponCode;
    private String mPwd;
    private String mClientCode;
    private String mDeptCode;
    private String mDeopName;

    private AVLoadingIndicatorView mIndicator;
    private Button mBtnReload;
    private FrameLayout mLayoutLoad;
    private ImageView mImgCoupon;
    private TextView mTvName;
    private TextView mTvPrice;
    private TextView mTvDate;
    private TextView mBtnDone;
    private TextView mTvHint;
    private ConstraintLayout mLayoutContent;
    /**
     * Coupon from the last successful lookup. It is set before the redeem button can appear, and
     * done reads it.
     */
    private CouponInfo.RetdataBean mBean;

    /**
     * The code argument must carry both parts as "couponCode|password" in one string, which
     * onCreate splits.
     */
    public static void startActivity(Activity activity, String code, String clientcode, String deptCode, String deptname) {
        Intent intent = new Intent(activity, CouponActivity.class);
        intent.putExtra(ARG_CODE, code);
        intent.putExtra(ARG_CLIENTCODE, clientcode);
        intent.putExtra(ARG_DEPTCODE, deptCode);
        intent.putExtra(ARG_DEPTNAME, deptname);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_activity);
        showToolbarWithBackBtn((Toolbar) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        // code has the form "couponCode|password"
        String[] args = intent.getStringExtra(ARG_CODE).split("\\|");
        // The split uses an escaped '|' because a bare '|' is regex alternation. For example,
        // "A123|987" gives "A123" and "987". The extra must be present and contain a '|' for
        // args[1] to exist, and any parts after the second are ignored.
        mCouponCode = args[0];
        mPwd = args[1];
        mClientCode = intent.getStringExtra(ARG_CLIENTCODE);
        mDeptCode = intent.getStringExtra(ARG_DEPTCODE);
        mDeopName = intent.getStringExtra(ARG_DEPTNAME);

        mIndicator = findViewById(R.id.indicator);
        mBtnReload = findViewById(R.id.btn_reload);
        mLayoutLoad = findViewById(R.id.layout_load);
        mImgCoupon = findViewById(R.id.img_coupon);
        mTvName = findViewById(R.id.tv_name);
        mTvPrice = findViewById(R.id.tv_price);
        mTvDate = findViewById(R.id.tv_date);
        mBtnDone = findViewById(R.id.btn_done);
        mTvHint = findViewById(R.id.tv_hint);
        mLayoutContent = findViewById(R.id.layout_content);

        // The reload listener is set after the first request starts, but the button only becomes
        // visible once error runs.
        loadData();

        mBtnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

    }

    /**
     * Each request first resets the screen to the loading state. The fixed tag means a reload
     * disposes any lookup still pending.
     */
    private void loadData() {
        mLayoutContent.setVisibility(View.GONE);
        mLayoutLoad.setVisibility(View.VISIBLE);
        mIndicator.setVisibility(View.VISIBLE);
        mBtnReload.setVisibility(View.GONE);
        getDataRepository().getCouponInfo(mClientCode, mCouponCode, mPwd, newSingleObserver("getCouponInfo", new DisposableSingleObserver<CouponInfo>() {
            @Override
            public void onSuccess(CouponInfo value) {
                // Only retcode "1" counts as success, and only the first retdata entry is bound.
                if ("1".equals(value.getRetcode())) {
                    mLayoutContent.setVisibility(View.VISIBLE);
                    mLayoutLoad.setVisibility(View.GONE);
                    mIndicator.setVisibility(View.GONE);
                    mBtnReload.setVisibility(View.GONE);

                    bindData(value.getRetdata().get(0));

                } else {
                    error(value.getRetmsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                error(e.getMessage());
            }
        }));
    }

    /**
     * The load area stays visible with the spinner swapped for the reload button, and the content
     * stays hidden.
     */
    private void error(String retmsg) {
        mIndicator.setVisibility(View.GONE);
        mBtnReload.setVisibility(View.VISIBLE);
        showToast(retmsg);
    }

    private void bindData(CouponInfo.RetdataBean value) {
        mBean = value;
        Glide.with(this).load(value.getImgurl()).into(mImgCoupon);
        mTvName.setText(value.getGroupname());
        // The price line depends on postype. Type 1 shows the remaining balance in yuan, 2 a
        // discount, 3 points, and 4 a yuan amount from valMoney. Any other type leaves the price
        // text unchanged.
        switch (value.getPostype()) {
            case "1":
                mTvPrice.setText(String.format("价值: ¥ %s", value.getSurplusmoney()));
                break;
            case "2":
                mTvPrice.setText(String.format("价值: %s折", value.getValMoney()));
                break;
            case "3":
                mTvPrice.setText(String.format("价值: %s 积分", value.getValMoney()));
                break;
            case "4":
                mTvPrice.setText(String.format("价值: ¥ %s", value.getValMoney()));
                break;
        }
        mTvDate.setText(String.format("有效期: %s 至 %s", value.getBegindate(), value.getEnddate()));
        // Status "0" is never usable. "2" is usable inside the validity window unless it is a type
        // 1 coupon with no balance left. "1" is usable only for a type 1 coupon with balance left
        // that is inside the window; otherwise it is marked used. Other status values change
        // neither the button nor the hint.
        switch (value.getStat()) {
            case "0":
                canUse(false);
                mTvHint.setText("未激活");
                break;
            case "2":
                if (isOutDate(value)) {
                    canUse(false);
                    mTvHint.setText("不在有效期内");
                } else {
                    if ("1".equals(value.getPostype())&&value.getSurplusmoney()<=0) {
                        canUse(false);
                        mTvHint.setText("余额不足");
                    } else {
                        canUse(true);
                    }
                }
                break;
            case "1":
                if ("1".equals(value.getPostype())&&value.getSurplusmoney()>0) {
                    if (isOutDate(value)) {
                        canUse(false);
                        mTvHint.setText("不在有效期内");
                    } else {
                        canUse(true);
                    }
                } else {
                    canUse(false);
                    mTvHint.setText("已使用");
                }
                break;
        }
    }

    /**
     * Returns false only when now is strictly after begindate and strictly before enddate, both
     * parsed as yyyy-MM-dd HH:mm:ss. A moment exactly equal to begindate counts as out of date. If
     * either date fails to parse, the method falls through and returns false, so the coupon is
     * treated as in date.
     */
    private boolean isOutDate(CouponInfo.RetdataBean value) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            long timeMillis = new Date().getTime();
            Date begindate = sdf.parse(value.getBegindate());
            Date enddate = sdf.parse(value.getEnddate());
            if (timeMillis>begindate.getTime()&&enddate.getTime()>timeMillis) {
                return false;
            }
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows either the redeem button or the hint, never both. Each true call sets a fresh listener
     * that replaces the previous one.
     */
    private void canUse(boolean b) {
        if (b) {
            mBtnDone.setVisibility(View.VISIBLE);
            mTvHint.setVisibility(View.GONE);
            mBtnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done();
                }
            });
        } else {
            mBtnDone.setVisibility(View.GONE);
            mTvHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For type 1, the paid and virtual amounts come from the balance. With surplusmoney 50 and
     * rebate 0.8, factmoney is "40.00" and virtualmoney "10.00". Other types send the coupon's own
     * factmoney and virtualmoney as strings.
     */
    private void done() {
        String factMoney=""+mBean.getFactmoney();
        String virtualmoney=""+mBean.getVirtualmoney();
        if ("1".equals(mBean.getPostype())) {
            factMoney=String.format(Locale.CHINA, "%.2f", mBean.getSurplusmoney()*mBean.getRebate());
            virtualmoney=String.format(Locale.CHINA, "%.2f", mBean.getSurplusmoney()-(mBean.getSurplusmoney()*mBean.getRebate()));
        }
        CouponCommit commit = new CouponCommit();
        commit.setPoscardid(mCouponCode);
        commit.setUsetype(mBean.getPostype());
        commit.setTypename(mBean.getPostypename());
        commit.setDeptcode(mDeptCode);
        commit.setDeptname(mDeopName);
        // The department code is followed by the current epoch milliseconds. For example, "D01" at
        // 1234567890123 gives "D011234567890123".
        commit.setHappenno(mDeptCode +System.currentTimeMillis());
        // Type 1 sends the remaining balance as the value; other types send valMoney.
        commit.setValmoney("1".equals(mBean.getPostype())?""+mBean.getSurplusmoney():""+mBean.getValMoney());
        commit.setFactmoney(factMoney);
        commit.setVirtualmoney(virtualmoney);
        commit.setSalecountflag(mBean.getSalecountflag());
        commit.setRemark("E店主核销");
        commit.setHappendate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));

        // The loading dialog also blocks back presses until a callback hides it.
        showLoading("核销中...");
        getDataRepository().hexiaoCoupon(mClientCode, commit, newSingleObserver("hexiaoCoupon", new DisposableSingleObserver<BaseResult>() {
            @Override
            public void onSuccess(BaseResult value) {
                hideLoading();
                if ("1".equals(value.getRetcode())) {
                    showCompleteDialog();
                } else {
                    showToast(value.getRetmsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                hideLoading();
                showToast(e.getMessage());
            }
        }));
    }

    /**
     * The dialog is non-cancelable, so the confirm button, which closes this screen, is the only
     * way out.
     */
    private void showCompleteDialog() {
        new AlertDialog.Builder(this).setTitle("核销成功")
                .setMessage("优惠券核销已完成,点击'确定'返回")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
