/*
 * Base for support-library fragments that combines BaseActivity's observer bookkeeping with toast
 * and loading-dialog helpers. Observers passed through newSingleObserver are kept one per tag, and
 * onDestroy disposes all of them. onDestroy also dismisses and drops the loading dialog.
 * showToast, showLoading and getDataRepository rely on the context and activity captured in
 * onAttach, so they need the fragment attached.
 */
package com.lanvavex.shoppingguide_new;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.lanvavex.shoppingguide_new.data.DataRepository;
import com.lanvavex.shoppingguide_new.helper.ToastHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {

    protected Context mContext;
    protected Activity mActivity;
    private Map<String, Disposable> mDataObservers = new HashMap<>();

    @Override
    public void onDestroy() {
        // The dialog is dismissed and nulled here because hideLoading only hides it. The dialog
        // was built with the fragment's context.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        for (Disposable observer: mDataObservers.values()) {
            if (observer != null && !observer.isDisposed()) {
                observer.dispose();
            }
        }
        super.onDestroy();
    }

    private ProgressDialog mLoadingDialog;

    protected <T> DisposableSingleObserver<T> newSingleObserver(String tag, DisposableSingleObserver<T> singleObserver) {
        Disposable observer = mDataObservers.get(tag);
        if (observer != null && !observer.isDisposed()) {
            observer.dispose();
        }
        mDataObservers.put(tag, singleObserver);
        return singleObserver;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    protected void showToast(String text) {
        ToastHelper.getInstance().show(mContext, text);
    }

    protected DataRepository getDataRepository() {
        return ((NewApp) mActivity.getApplication()).getDataRepository();
    }

    protected void showLoading(String message) {
        if (mLoadingDialog == null) {
            // The dialog is built from the attached context, so calling this before onAttach would
            // pass null.
            mLoadingDialog = new ProgressDialog(mContext);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.setMessage(message);
        mLoadingDialog.show();
    }

    /**
     * Hides instead of dismissing so the same instance can be shown again by the next showLoading.
     * Final dismissal happens in onDestroy.
     */
    protected void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.hide();
        }
    }


}
