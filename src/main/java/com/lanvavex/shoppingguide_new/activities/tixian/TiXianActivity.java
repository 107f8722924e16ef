/*
 * Runs a withdrawal screen: it fetches the operator's account data, shows whether a WeChat account
 * is bound and what the balance is, and lets the user submit an amount after a password check.
 * Control goes from loadData to bindData on success, then from the Done button through done() for
 * local checks, showInputPasswordDialog, checkPassword, and finally tixian, which returns
 * RESULT_OK and finishes. mWageMsgBean and mOperaterInfoMsgBean stay null until the first
 * successful load, and the text watcher and done() check for that. mPasswordN carries the
 * remaining-attempts count from a failed check into the next password dialog.
 */
package com.lanvavex.shoppingguide_new.activities.tixian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide_new.BaseActivity;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.activities.password.PasswordActivity;
import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.data.model.CheckPasswordResult;
import com.lanvavex.shoppingguide_new.data.model.OperInfo;
import com.lanvavex.shoppingguide_new.utils.ImageUtils;
import com.lanvavex.shoppingguide_new.utils.KeyBoardUtil;
import com.lanvavex.shoppingguide_new.view.InputPasswordView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.Locale;

public class TiXianActivity extends BaseActivity {
    /**
     * Request code for launching this screen; the caller receives RESULT_OK with it only after a
     * withdrawal is accepted.
     */
    public final static int REQUEST_CODE = 2002;

    private AVLoadingIndicatorView mIndicator;
    private LinearLayout mLayoutMain;
    private LinearLayout mLayoutNobind;
    private TextView mBtnGuide;
    private LinearLayout mLayoutWxUser;
    private RoundedImageView mImgWxUser;
    private TextView mTvWxUser;
    private TextView mTvError;
    private LinearLayout mLayoutMoney;
    private TextView mTvMoney;
    private TextView mBtnTiAll;
    private AppCompatButton mBtnDone;
    private AppCompatEditText mEdtMoney;
    /**
     * Holds the last successful response; bindData copies the first entry of its operator-info and
     * wage lists into the two fields below.
     */
    private OperInfo mOperInfo;
    private OperInfo.WageMsgBean mWageMsgBean;
    private OperInfo.OperaterInfoMsgBean mOperaterInfoMsgBean;
    private AlertDialog mInputPasswordDialog;
    /**
     * Attempts left, as reported by the last failed password check. It starts at 0, which hides
     * the warning in the first password dialog.
     */
    private int mPasswordN;

    public static void startActivityForResult(Activity activity) {
        Intent intent = new Intent(activity, TiXianActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tixian_activity);
        showToolbarWithBackBtn(findViewById(R.id.toolbar));
        // initView must run before loadData and before the listeners below, because both use the
        // views it looks up.
        initView();
        loadData();

        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        mEdtMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // The check is skipped until bindData has run and while no WeChat account is
                // bound, so the "not bound" error that bindData sets stays on screen.
                if (mWageMsgBean != null && mOperaterInfoMsgBean != null &&
                        !TextUtils.isEmpty(mOperaterInfoMsgBean.getWxOpenid())) {
                    // Empty text or a lone dot counts as no amount: the error is hidden and the
                    // balance line is shown again.
                    if (TextUtils.isEmpty(str) || ".".equals(str)) {
                        mTvError.setVisibility(View.GONE);
                        mLayoutMoney.setVisibility(View.VISIBLE);
                    } else {
                        // Amounts are compared as floats against the balance string. For example,
                        // with a balance of "50.00", input "60" hides the balance line and shows
                        // the over-balance error, while "50" passes.
                        if (Float.parseFloat(str) > Float.parseFloat(mWageMsgBean.getMoney())) {
                            mTvError.setText("输入金额大于账户余额");
                            mTvError.setVisibility(View.VISIBLE);
                            mLayoutMoney.setVisibility(View.GONE);
                        } else {
                            mTvError.setVisibility(View.GONE);
                            mLayoutMoney.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // 设置EditText的显示方式为浮点型
        mEdtMoney.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // A dot typed as the first character becomes "1." instead, so the text never
                // starts with a dot.
                if (source.equals(".") && dest.toString().length() == 0) {
                    return "1.";
                }
                // This caps the amount at two decimals: once the text from the dot onward is three
                // characters long ("12.34" gives ".34"), further input after the dot is dropped by returning "".
                // Returning null keeps the typed text unchanged.
                if (dest.toString().contains(".")) {
                    int index = dest.toString().indexOf(".");
                    // The dstart > index test still allows edits before the dot, so "12.34" can
                    // become "912.34".
                    if (dest.toString().substring(index).length() == 3 && dstart > index) {
                        return "";
                    }
                }
                return null;
            }
        }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 2003 reloads the account data, and bindData then
        // redraws the screen with the fresh values; other results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2003:
                    loadData();
                    break;
            }
        }
    }

    private void initView() {
        mIndicator = findViewById(R.id.indicator);
        mLayoutMain = findViewById(R.id.layout_main);
        mLayoutNobind = findViewById(R.id.layout_nobind);
        mBtnGuide = findViewById(R.id.btn_guide);
        mLayoutWxUser = findViewById(R.id.layout_wx_user);
        mImgWxUser = findViewById(R.id.img_wx_user);
        mTvWxUser = findViewById(R.id.tv_wx_user);
        mTvError = findViewById(R.id.tv_error);
        mLayoutMoney = findViewById(R.id.layout_money);
        mTvMoney = findViewById(R.id.tv_money);
        mBtnTiAll = findViewById(R.id.btn_ti_all);
        mBtnDone = findViewById(R.id.btn_done);
        mEdtMoney = findViewById(R.id.edt_money);

        // Adds underlining to the guide link while keeping its existing paint flags.
        mBtnGuide.setPaintFlags(mBtnGuide.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void loadData() {
        // The main content stays hidden behind the indicator during the request. If the flag is
        // not "1" or the call fails, only a toast appears and the main content stays hidden.
        mLayoutMain.setVisibility(View.GONE);
        mIndicator.setVisibility(View.VISIBLE);
        getDataRepository()
                .getOperInfo(newSingleObserver("getOperInfo", new DisposableSingleObserver<OperInfo>() {
                    @Override
                    public void onSuccess(OperInfo operInfo) {
                        // A ret_flag of "1" means success; any other value shows ret_msg as a
                        // toast.
                        if ("1".equals(operInfo.getRet_flag())) {
                            bindData(operInfo);
                            mLayoutMain.setVisibility(View.VISIBLE);
                            mIndicator.setVisibility(View.GONE);
                        } else {
                            showToast(operInfo.getRet_msg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(e.getMessage());
                    }
                }));
    }

    private void bindData(OperInfo operInfo) {
        mOperInfo = operInfo;
        // Only the first entry of each list is used, so both lists must be non-null and non-empty
        // or get(0) throws.
        mOperaterInfoMsgBean = mOperInfo.getOperaterInfo_msg().get(0);
        mWageMsgBean = mOperInfo.getWage_msg().get(0);

        // An empty openid means no WeChat account is bound. The guide link then opens
        // BindWxGuideActivity with the explain URL, and the amount area is replaced by an error.
        if (TextUtils.isEmpty(mOperaterInfoMsgBean.getWxOpenid())) {
            //未绑定微信
            mLayoutWxUser.setVisibility(View.GONE);
            mLayoutNobind.setVisibility(View.VISIBLE);
            final String url = mOperaterInfoMsgBean.getExplainUrl();
            mBtnGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxGuideActivity.startActivity(TiXianActivity.this, url);
                }
            });
            mTvError.setText("未绑定微信不能提现");
            mTvError.setVisibility(View.VISIBLE);
            mLayoutMoney.setVisibility(View.GONE);
        } else {
            //已绑定微信
            mLayoutWxUser.setVisibility(View.VISIBLE);
            mLayoutNobind.setVisibility(View.GONE);
            ImageUtils.load(mImgWxUser, mOperaterInfoMsgBean.getHeadimg());
            mTvWxUser.setText(mOperaterInfoMsgBean.getNickname());
        }
        // Fills the input with the full balance string, which the text watcher then checks against
        // the balance.
        mBtnTiAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWageMsgBean != null)
                    mEdtMoney.setText(mWageMsgBean.getMoney());
            }
        });
        //设置默认输入数据
        mEdtMoney.setText("");
        // The balance is shown straight from the server string, so "50.00" appears as 账户余额¥50.00，.
        mTvMoney.setText(String.format("账户余额¥%s，", mWageMsgBean.getMoney()));
        //打开键盘
        mEdtMoney.requestFocus();
        // Focus is requested first so that the keyboard opens for the amount field.
        KeyBoardUtil.openKeybord(mEdtMoney, this);
    }

    private void done() {
        // Checks run in a fixed order and stop at the first failure: data loaded, WeChat bound,
        // real-name ID present, an amount given, the amount within the balance, the amount at
        // least 1, and a password set.
        if (mOperInfo == null || mWageMsgBean == null || mOperaterInfoMsgBean == null) {
            showToast("数据异常");
            return;
        }
        //未绑定微信
        if (TextUtils.isEmpty(mOperaterInfoMsgBean.getWxOpenid())) {
            showToast("未绑定微信不能提现");
            return;
        }
        //未实名认证
        if (TextUtils.isEmpty(mOperaterInfoMsgBean.getID())) {
            showToast("实名信息异常，请先确认是否完成实名认证");
            return;
        }
        final String money = mEdtMoney.getText().toString();
        if (TextUtils.isEmpty(money) || ".".equals(money)) {
            showToast("请输入提现金额");
            return;
        }
        if (Float.parseFloat(money) > Float.parseFloat(mWageMsgBean.getMoney())) {
            showToast("提现金额大于账户余额");
            return;
        }
        // The minimum is 1, so "0.5" is rejected here even though the input filter and the balance
        // check both accept it.
        if (Float.parseFloat(money) < 1) {
            showToast("最小提现金额为1元");
            return;
        }
        // With no withdrawal password stored, the user is sent to set one instead of seeing the
        // password dialog.
        if (TextUtils.isEmpty(mOperaterInfoMsgBean.getWdpasword())) {
            //未设置密码
            showNoPasswordDialog();
            return;
        }
        //输入提现密码
        showInputPasswordDialog(money);
    }

    private void checkPassword(String password, final String money) {
        showLoading("正在检查密码");
        getDataRepository()
                .checkPassword(password, newSingleObserver("checkPassword", new DisposableSingleObserver<CheckPasswordResult>() {
                    @Override
                    public void onSuccess(CheckPasswordResult value) {
                        hideLoading();
                        // A retcode of "1" means the password matched, and the withdrawal is
                        // submitted right away with the same amount.
                        if ("1".equals(value.getRetcode())) {
                            tixian(money);
                        } else {
                            // The remaining count is stored so the next password dialog can show
                            // it; 0 means no tries are left, and the user is offered a reset
                            // instead.
                            mPasswordN = value.getRetdata().getVerificationnum();
                            if (mPasswordN == 0) {
                                //密码次数超限
                                showChangePasswordDialog();
                            } else {
                                showToast(value.getRetmsg());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast(e.getMessage());
                        hideLoading();
                    }
                }));
    }

    private void tixian(String money) {
        showLoading("提交提现申请");
        getDataRepository()
                .tixian(money, mOperaterInfoMsgBean, newSingleObserver("tixian", new DisposableSingleObserver<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult value) {
                        hideLoading();
                        if ("1".equals(value.getRetcode())) {
                            showToast("提现成功");
                            // On success the keyboard is closed and RESULT_OK tells the caller,
                            // which started this screen with REQUEST_CODE, that the withdrawal
                            // went through.
                            KeyBoardUtil.closeKeybord(TiXianActivity.this);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showToast(value.getRetmsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        showToast(e.getMessage());
                        hideLoading();
                    }
                }));
    }

    private void showNoPasswordDialog() {
        new AlertDialog.Builder(this)
                .setTitle("未设置提现密码")
                .setMessage("需要先设置提现密码才能提现，点击确定去设置")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the password screen with the stored phone number; any result it
                        // returns is handled in onActivityResult.
                        PasswordActivity.startActivityForResult(TiXianActivity.this, mOperaterInfoMsgBean.getMovephone());
                    }
                })
                .show();
    }

    private void showChangePasswordDialog() {
        new AlertDialog.Builder(this)
                .setTitle("密码错误过多")
                .setMessage("密码错误次数过多，请先重置提现密码")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("重置密码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PasswordActivity.startActivityForResult(TiXianActivity.this, mOperaterInfoMsgBean.getMovephone());
                    }
                })
                .show();
    }

    private void showInputPasswordDialog(final String money) {
        // Closes any password dialog still on screen, so only one is shown at a time.
        if (mInputPasswordDialog != null && mInputPasswordDialog.isShowing()) {
            mInputPasswordDialog.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(R.layout.password_dialog, null);
        TextView tvMoney = view.findViewById(R.id.tv_money);
        TextView tvError = view.findViewById(R.id.tv_error);
        InputPasswordView inputPasswordView = view.findViewById(R.id.input_password_view);

        tvMoney.setText(String.format("¥%s", money));
        // A non-zero count comes from a failed check and is shown as a warning with the tries
        // left; for example, 3 gives 提现密码不正确，你还可以输入3次.
        if (mPasswordN != 0) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(String.format(Locale.CHINA, "提现密码不正确，你还可以输入%d次", mPasswordN));
        } else {
            tvError.setVisibility(View.GONE);
        }
        inputPasswordView.setEncode(true);
        inputPasswordView.setListener(new InputPasswordView.InputPasswordListener() {
            @Override
            public void onInputPasswordDone(String password) {
                // mInputPasswordDialog is read only when input finishes, after the assignment
                // below has run, so it refers to this dialog.
                mInputPasswordDialog.dismiss();
                checkPassword(password, money);
            }
        });
        mInputPasswordDialog = new AlertDialog.Builder(this)
                .setView(view)
                .show();
    }
}
