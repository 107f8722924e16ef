/*
 * Verifies the user's phone number by SMS before a password is set. The fragment shows the masked
 * number, sends a code on request and compares what the user types against the code carried in the
 * server response. The server code (mCode) and the typed code (mLocalCode) arrive independently,
 * and checkCode runs after either one is set, so sending and typing can happen in either order. On
 * a match it tells the hosting activity through CheckTelCallBack, which the host must implement
 * because onAttach casts the context to it.
 */
package com.lanvavex.shoppingguide_new.activities.password;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavex.shoppingguide_new.BaseFragment;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.data.model.SMSResult;
import com.lanvavex.shoppingguide_new.utils.DecodeUtils;
import com.lanvavex.shoppingguide_new.view.InputPasswordView;

import io.reactivex.observers.DisposableSingleObserver;

public class CheckTelFragment extends BaseFragment {

    /**
     * Bundle key for the phone number passed from newInstance to onCreate.
     */
    private static final String ARG_TEL = "ARG_TEL";

    private String mTel;

    private TextView mTvTel;
    private TextView mBtnSendCode;
    private InputPasswordView mInputPasswordView;

    /**
     * Code from the SMS response after DecodeUtils.decode; null until a send succeeds.
     */
    private String mCode;
    /**
     * Code last entered in the input view; null until the user completes an entry.
     */
    private String mLocalCode;

    private CheckTelCallBack mCheckTelCallBack;

    public static CheckTelFragment newInstance(String tel) {
        Bundle args = new Bundle();
        args.putString(ARG_TEL, tel);
        CheckTelFragment fragment = new CheckTelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement CheckTelCallBack.
        mCheckTelCallBack = (CheckTelCallBack) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTel = bundle.getString(ARG_TEL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_checktel_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvTel = (TextView) view.findViewById(R.id.tv_tel);
        mBtnSendCode = (TextView) view.findViewById(R.id.btn_send_code);
        mInputPasswordView = (InputPasswordView) view.findViewById(R.id.input_password_view);
        if (!TextUtils.isEmpty(mTel)) {
            // The regex replaces only the first three-then-four characters, so "12345678901" is
            // shown as "123****8901"; a number shorter than seven characters does not match and is
            // shown unchanged.
            mTvTel.setText(String.format("您的手机号:%s", mTel.replaceFirst("(.{3}).{4}", "$1****")));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBtnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the countdown and the request start, so repeated
                // taps cannot send more codes during the 60 seconds.
                mBtnSendCode.setEnabled(false);
                mSendCodeTimer.start();
                sendCode();
            }
        });
        mInputPasswordView.setListener(new InputPasswordView.InputPasswordListener() {
            @Override
            public void onInputPasswordDone(String code) {
                mLocalCode = code;
                checkCode();
            }
        });
    }

    /**
     * Runs 60000 ms with 1000 ms ticks; onTick shows the remaining whole seconds, so 59999 ms left
     * shows as "59s", and onFinish restores the label and re-enables the button.
     */
    private CountDownTimer mSendCodeTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long l) {
            if (mBtnSendCode != null)
                mBtnSendCode.setText((l / 1000) + "s");
        }

        @Override
        public void onFinish() {
            if (mBtnSendCode != null) {
                mBtnSendCode.setText("发送验证码");
                mBtnSendCode.setEnabled(true);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // Stops the countdown before the view is torn down so no tick or finish touches a detached
        // button.
        mSendCodeTimer.cancel();
        super.onDestroyView();
    }

    private void sendCode() {
        getDataRepository().sendSms(mTel, newSingleObserver("sendSms", new DisposableSingleObserver<SMSResult>() {
            @Override
            public void onSuccess(SMSResult value) {
                // A ret_flag of "1" means the SMS was sent.
                if ("1".equals(value.getRet_flag())) {
                    showToast("验证码发送成功");
                    mCode = DecodeUtils.decode(value.getUserInfo_msg());
                    // Checks at once in case the user typed a code before the response arrived.
                    checkCode();
                } else {
                    showToast("验证码发送失败");
                    mSendCodeTimer.cancel();
                    // Calling onFinish directly re-enables the button immediately instead of
                    // waiting out the countdown.
                    mSendCodeTimer.onFinish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only a toast: the countdown keeps running, so the button stays disabled until it
                // finishes.
                showToast(e.getMessage());
            }
        }));
    }

    private void checkCode() {
        // Does nothing until both codes exist; on a mismatch both are kept, so a later entry or
        // resend is checked again.
        if (!TextUtils.isEmpty(mLocalCode) && !TextUtils.isEmpty(mCode)) {
            if (TextUtils.equals(mLocalCode, mCode)) {
                mCheckTelCallBack.checkTelSucceed();
            } else {
                showToast("验证码输入错误");
            }
        }
    }

    public interface CheckTelCallBack {
        void checkTelSucceed();
    }
}
