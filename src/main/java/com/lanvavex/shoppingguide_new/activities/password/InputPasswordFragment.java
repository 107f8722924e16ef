/*
 * Collects a new password twice and saves it. The first completed entry is held in mFirstPassword
 * and the input is cleared for confirmation; a matching second entry calls done(), while a
 * mismatch discards the first entry and shows the error text so the user starts over. done() saves
 * through the repository and, on retcode "1", hands the password to the host via
 * InputPasswordCallback; any other result or an error opens a retry dialog. The host must
 * implement that callback because onAttach casts the context.
 */
package com.lanvavex.shoppingguide_new.activities.password;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavex.shoppingguide_new.BaseFragment;
import com.lanvavex.shoppingguide_new.R;
import com.lanvavex.shoppingguide_new.data.model.BaseResult;
import com.lanvavex.shoppingguide_new.view.InputPasswordView;

import io.reactivex.observers.DisposableSingleObserver;

public class InputPasswordFragment extends BaseFragment {

    private TextView mTvHint;
    private TextView mTvError;
    private TextView mTvHintLast;
    private InputPasswordView mInputPasswordView;

    /**
     * First entry awaiting confirmation; null or empty means the next entry is treated as the
     * first.
     */
    private String mFirstPassword;

    private InputPasswordCallback mCallBack;
    private AlertDialog mRetryDialog;

    public static InputPasswordFragment newInstance() {
        return new InputPasswordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (InputPasswordCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.password_input_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvHint = (TextView) view.findViewById(R.id.tv_hint);
        mTvError = (TextView) view.findViewById(R.id.tv_error);
        mTvHintLast = (TextView) view.findViewById(R.id.tv_hint_last);
        mInputPasswordView = (InputPasswordView) view.findViewById(R.id.input_password_view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The error and confirmation hints start hidden; only the confirmation hint is shown after
        // a first entry.
        mTvError.setVisibility(View.GONE);
        mTvHintLast.setVisibility(View.GONE);
        mInputPasswordView.setListener(new InputPasswordView.InputPasswordListener() {
            @Override
            public void onInputPasswordDone(String code) {
                if (TextUtils.isEmpty(mFirstPassword)) {
                    mFirstPassword = code;
                    mTvHint.setVisibility(View.GONE);
                    mTvError.setVisibility(View.GONE);
                    mTvHintLast.setVisibility(View.VISIBLE);
                    mInputPasswordView.clearConent();
                } else {
                    if (TextUtils.equals(mFirstPassword, code)) {
                        done();
                    } else {
                        // Clearing it makes the next entry count as a new first entry.
                        mFirstPassword = null;
                        mTvHint.setVisibility(View.GONE);
                        mTvError.setVisibility(View.VISIBLE);
                        mTvHintLast.setVisibility(View.GONE);
                        mInputPasswordView.clearConent();
                    }
                }
            }
        });
    }

    /**
     * Uses mFirstPassword, which at this point holds the confirmed value; retries reuse it.
     */
    private void done() {
        showLoading("正在保存密码");
        getDataRepository().savePassword(mFirstPassword, newSingleObserver("savePassword", new DisposableSingleObserver<BaseResult>() {
            @Override
            public void onSuccess(BaseResult value) {
                hideLoading();
                if ("1".equals(value.getRetcode())) {
                    // Passes the saved password to the host, which finishes the flow.
                    mCallBack.onPasswordDone(mFirstPassword);
                } else {
                    showRetryDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                hideLoading();
                showRetryDialog();
            }
        }));
    }

    /**
     * A new dialog is built on each failure and cannot be dismissed without a choice. Retry calls
     * done() again with the same stored password; cancel only clears the input, so mFirstPassword
     * survives and the next entry is compared against it as a confirmation.
     */
    private void showRetryDialog() {
        mRetryDialog = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle("保存密码失败")
                .setMessage("保存密码时发生错误，请重试")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        done();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInputPasswordView.clearConent();
                    }
                })
                .create();
        mRetryDialog.show();
    }

    public interface InputPasswordCallback {
        void onPasswordDone(String password);
    }
}
