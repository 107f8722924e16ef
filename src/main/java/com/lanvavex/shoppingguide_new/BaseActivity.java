/*
 * Shared base for the app's activities. It keeps one RxJava observer per string tag, so a repeated
 * request disposes the earlier one, and onDestroy disposes them all and closes the loading dialog.
 * Subclasses wrap each observer with newSingleObserver before passing it to a DataRepository call
 * from getDataRepository, which needs the Application to be a NewApp. While the modal spinner from
 * showLoading is showing, back navigation is blocked until hideLoading runs.
 */
package com.lanvavex.shoppingguide_new;

import android.app.ProgressDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lanvavex.shoppingguide_new.data.DataRepository;
import com.lanvavex.shoppingguide_new.helper.ToastHelper;
import com.lanvavex.shoppingguide_new.utils.KeyBoardUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Maps each tag to the latest observer registered under it, so the map holds at most one entry
     * per tag; disposed entries stay until that tag is reused.
     */
    private Map<String, Disposable> mDataObservers = new HashMap<>();
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onDestroy() {
        // Disposing here stops pending requests from delivering results to a destroyed activity's
        // views.
        for (Disposable observer: mDataObservers.values()) {
            if (observer != null && !observer.isDisposed()) {
                observer.dispose();
            }
        }
        hideLoading();
        super.onDestroy();
    }

    /**
     * Disposes any still-active observer stored under the same tag before storing the new one.
     * Pressing reload twice with tag "x" therefore leaves only the second request's callbacks
     * live. The argument is returned so it can be passed inline.
     */
    protected <T> DisposableSingleObserver<T> newSingleObserver(String tag, DisposableSingleObserver<T> singleObserver) {
        Disposable observer = mDataObservers.get(tag);
        if (observer != null && !observer.isDisposed()) {
            observer.dispose();
        }
        mDataObservers.put(tag, singleObserver);
        return singleObserver;
    }

    protected DataRepository getDataRepository() {
        return ((NewApp) getApplication()).getDataRepository();
    }

    protected void showToast(String text) {
        ToastHelper.getInstance().show(this, text);
    }

    protected void showLoading(String message) {
        // The dialog is created once and reused; being non-cancelable, only hideLoading or
        // onDestroy closes it.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setCancelable(false);
        }
        mLoadingDialog.setMessage(message);
        mLoadingDialog.show();
    }

    protected void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.cancel();
        }
    }

    protected void showToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void showToolbarWithBackBtn(Toolbar toolbar) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        showBackBtn();
    }

    protected void showBackBtn() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while loading, and the toolbar up button lands here too
        // through onOptionsItemSelected.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return;
        }
        super.onBackPressed();
        // The keyboard is closed only after the back press has been handled.
        KeyBoardUtil.closeKeybord(this);
    }


}
